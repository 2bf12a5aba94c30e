package com.ixvezo.util.excel;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts names ending in ".xlsx", in any case; the folder is not looked at and may be null.
 */
public class XLSXFileFilter implements FilenameFilter
{
	@Override
	public boolean accept(File dir, String name)
	{
		return name.toLowerCase().endsWith(".xlsx");
	}
}
