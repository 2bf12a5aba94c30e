/*
 * Walks a name array in order and turns each name into a File only when it is asked for; the array
 * itself is held, not copied.
 */
package com.ixvezo.util.excel;

import java.io.File;
import java.util.Enumeration;

/**
 * Enumerates file names as files.
 */
public class StringEnumeration implements Enumeration<File>
{
	private String[] names;
	/**
	 * Index of the next name; it starts at 0 and moves up by one on each nextElement.
	 */
	private int next;

	private StringEnumeration(String[] names)
	{
		this.names = names;
	}

	public static Enumeration<File> Create(String[] names)
	{
		return new StringEnumeration(names);
	}

	@Override
	public boolean hasMoreElements()
	{
		return next < names.length;
	}

	@Override
	public File nextElement()
	{
		return new File(names[next++]);
	}
}
