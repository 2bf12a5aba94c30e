package com.ixvezo.util.excel;

/**
 * The generation property of a field, read from row 3 of a sheet.
 */
public interface IFieldProperty
{
	GenerationWay getGenWay();

	enum GenerationWay
	{
		ALL, SERVER, CLIENT, NONE;

		/**
		 * A constant's name in any case; null or blank gives NONE. Any other text throws
		 * IllegalArgumentException, which tells an old book's data row from a property row.
		 */
		public static GenerationWay parse(String prostr)
		{
			if (prostr == null || prostr.trim().isEmpty())
			{
				return NONE;
			}
			return valueOf(prostr.trim().toUpperCase());
		}
	}
}
