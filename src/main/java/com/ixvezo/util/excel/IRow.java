/*
 * A row's cells by column index, with its workbook row number.
 */
package com.ixvezo.util.excel;

public interface IRow
{
	int getCellCounts();

	ICell getCell(int index);

	int getRowIndex();
}
