/*
 * Adapts a PrintWriter to IWriter by forwarding each call unchanged, so closing the wrapper closes
 * the wrapped writer.
 */
package com.ixvezo.util.excel;

import java.io.PrintWriter;

public class PrintWriterWrapper implements IWriter
{
	private PrintWriter writer;

	public PrintWriterWrapper(PrintWriter writer)
	{
		this.writer = writer;
	}

	@Override
	public void write(String str)
	{
		writer.write(str);
	}

	@Override
	public void flush()
	{
		writer.flush();
	}

	@Override
	public void close()
	{
		writer.close();
	}
}
