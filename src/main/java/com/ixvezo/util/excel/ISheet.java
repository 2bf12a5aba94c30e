package com.ixvezo.util.excel;

/**
 * A sheet's rows, indexed by their row number in the workbook; a missing row is null.
 */
public interface ISheet
{
	String getName();

	int getRowCount();

	IRow getRow(int index);

	ICell getCell(int rowIndex, int columnIndex);

	int getColumnCount();

	ITableDefinition getDefinition();

	IBook getBook();
}
