package com.ixvezo.util.excel.checker;

import java.util.LinkedList;

import com.ixvezo.util.excel.IDataChecker;

/**
 * The check modules that the window registers with CheckExcelManager.
 */
public class CheckerFactory
{
	public static LinkedList<IDataChecker> getCheckers()
	{
		LinkedList<IDataChecker> checkers = new LinkedList<IDataChecker>();
		checkers.add(new FieldTypeChecker());
		return checkers;
	}
}
