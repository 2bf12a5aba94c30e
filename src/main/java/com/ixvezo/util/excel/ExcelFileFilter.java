package com.ixvezo.util.excel;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts ".xls" and ".xlsx" names, in any case.
 */
public class ExcelFileFilter implements FilenameFilter
{
	@Override
	public boolean accept(File dir, String name)
	{
		return new XLSFileFilter().accept(dir, name) || new XLSXFileFilter().accept(dir, name);
	}
}
