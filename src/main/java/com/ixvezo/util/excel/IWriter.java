/*
 * Text output whose close throws no checked exception, for plain try-with-resources.
 */
package com.ixvezo.util.excel;

public interface IWriter extends AutoCloseable
{
	void write(String str);

	void flush();

	void close();
}
