package com.ixvezo.util.excel;

public interface IWriter
{
	void write(String str);

	void flush();

	void close();
}
