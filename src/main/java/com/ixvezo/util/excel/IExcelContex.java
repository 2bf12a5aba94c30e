package com.ixvezo.util.excel;

/**
 * The loaded books as a checker sees them. checkExists looks a value up in a field's data rows.
 */
public interface IExcelContex
{
	int getBookCounts();

	IBook getBook(int index);

	IBook getBook(String excelFn);

	boolean checkExists(String bookName, String sheetName, String fieldName, String fieldValue);
}
