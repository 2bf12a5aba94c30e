/*
 * Exposes a workbook's raw file, two names, sheet count, and sheets by index or name.
 */
package com.ixvezo.util.excel;

import java.io.File;

public interface IBook {
    File getRawFile();
    String getName();
    String getShortName();
    int getSheetCount();
    ISheet getSheet(int index);
    ISheet getSheet(String name);
}
