/*
 * A read-only view of one sheet cell, giving its text value, position, reference name and types,
 * with a helper that turns POI's integer cell-type codes into the TYPE enum.
 */
package com.ixvezo.util.excel;

import org.apache.poi.ss.usermodel.Cell;

public interface ICell
{
	/**
	 * POI's cell types.
	 */
	enum TYPE
	{
		NUMERIC, STRING, FORMULA, BLANK, BOOLEAN, ERROR
	}

	String getValue();

	int getColumnIndex();

	int getRowIndex();

	String getRefName();

	TYPE getRawType();

	TYPE getFormulaResultType();

	/**
	 * Maps POI's Cell.CELL_TYPE_* to TYPE; an unknown value gives ERROR.
	 */
	static TYPE fromRawCellType(int rawType)
	{
		switch (rawType)
		{
			case Cell.CELL_TYPE_NUMERIC:
				return TYPE.NUMERIC;
			case Cell.CELL_TYPE_STRING:
				return TYPE.STRING;
			case Cell.CELL_TYPE_FORMULA:
				return TYPE.FORMULA;
			case Cell.CELL_TYPE_BLANK:
				return TYPE.BLANK;
			case Cell.CELL_TYPE_BOOLEAN:
				return TYPE.BOOLEAN;
			// Cell.CELL_TYPE_ERROR also lands here, since it has no case of its own.
			default:
				return TYPE.ERROR;
		}
	}
}
