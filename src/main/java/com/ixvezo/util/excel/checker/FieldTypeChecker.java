/*
 * Walks every book, sheet, data row and defined column of the context, and tests each non-blank
 * cell's text with its field type's logic, adding one ERROR row per failing value. Sheets without
 * a definition and rows that are absent are skipped. Errors come out in book, sheet, row and
 * column order, so they read like the workbook.
 */
package com.ixvezo.util.excel.checker;

import java.util.LinkedList;

import com.ixvezo.util.excel.IBook;
import com.ixvezo.util.excel.ICell;
import com.ixvezo.util.excel.ICheckResult;
import com.ixvezo.util.excel.IDataChecker;
import com.ixvezo.util.excel.IExcelContex;
import com.ixvezo.util.excel.IFieldDefinition;
import com.ixvezo.util.excel.IRow;
import com.ixvezo.util.excel.ISheet;
import com.ixvezo.util.excel.ITableDefinition;
import com.ixvezo.util.excel.SimpleResult;

/**
 * Tests every non-blank data value (row 4 on) against its field type. Not-null is not checked,
 * so blank cells are skipped.
 */
public class FieldTypeChecker implements IDataChecker
{
	@Override
	public String getDescription()
	{
		return "字段类型检查";
	}

	@Override
	public LinkedList<ICheckResult> doCheck(IExcelContex context)
	{
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		for (int b = 0; b < context.getBookCounts(); b++)
		{
			IBook book = context.getBook(b);
			for (int s = 0; s < book.getSheetCount(); s++)
			{
				ISheet sheet = book.getSheet(s);
				ITableDefinition def = sheet == null ? null : sheet.getDefinition();
				if (def == null)
				{
					continue;
				}
				// Indexes 0 to 3 hold the header rows, so data starts at index 4, which is row 5
				// in A1 terms; the second data row's first cell is therefore A6.
				for (int r = 4; r < sheet.getRowCount(); r++)
				{
					IRow row = sheet.getRow(r);
					if (row == null)
					{
						continue;
					}
					// Only columns that have a field definition are tested, so cells to the right
					// of the last field are ignored.
					for (int c = 0; c < def.getFieldCounts(); c++)
					{
						IFieldDefinition fdef = def.getField(c);
						ICell cell = row.getCell(c);
						String value = cell == null ? null : cell.getValue();
						if (fdef == null || value == null || value.trim().isEmpty())
						{
							continue;
						}
						if (!fdef.getFieldType().Logic().testValue(value))
						{
							result.add(SimpleResult.ERROR("book[" + book.getShortName() + "] sheet[" + sheet.getName() + "] cell[" + cell.getRefName()
									+ "] value[" + value + "] is not a valid " + fdef.getFieldType()));
						}
					}
				}
			}
		}
		return result;
	}
}
