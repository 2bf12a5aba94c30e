package com.ixvezo.util.excel;

import java.util.LinkedList;

/**
 * A check module: CheckExcelManager.Check runs every registered one over the loaded books.
 */
public interface IDataChecker
{
	String getDescription();

	LinkedList<ICheckResult> doCheck(IExcelContex context);
}
