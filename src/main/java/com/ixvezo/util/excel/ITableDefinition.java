package com.ixvezo.util.excel;

import java.util.LinkedList;

/**
 * The fields of a sheet, one per defined column.
 */
public interface ITableDefinition
{
	interface DefFilter
	{
		boolean accept(String fieldName);
	}

	int getFieldCounts();

	IFieldDefinition getField(int index);

	IFieldDefinition getField(String fieldName);

	IFieldDefinition getField(DefFilter filter);

	LinkedList<IFieldDefinition> getFields(DefFilter filter);

	ISheet getSheet();
}
