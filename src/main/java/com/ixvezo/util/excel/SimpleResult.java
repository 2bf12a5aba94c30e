/*
 * A check outcome made of a level and a text, built only through the INFO, WARNING and ERROR
 * factories or from an exception, which expands into several rows; neither field is changed after
 * construction.
 */
package com.ixvezo.util.excel;

import java.util.LinkedList;

public class SimpleResult implements ICheckResult
{
	private MSG_LEVEL level;
	private String reason;

	private SimpleResult(MSG_LEVEL level, String reason)
	{
		this.level = level;
		this.reason = reason;
	}

	public static SimpleResult INFO(String reason)
	{
		return new SimpleResult(MSG_LEVEL.INFO, reason);
	}

	public static SimpleResult WARNING(String reason)
	{
		return new SimpleResult(MSG_LEVEL.WARNING, reason);
	}

	public static SimpleResult ERROR(String reason)
	{
		return new SimpleResult(MSG_LEVEL.ERROR, reason);
	}

	/**
	 * The exception's text, then one row per stack frame, so the rows show where a run failed.
	 */
	public static LinkedList<ICheckResult> CreateFromException(MSG_LEVEL level, Exception e)
	{
		LinkedList<ICheckResult> result = new LinkedList<ICheckResult>();
		result.add(new SimpleResult(level, e.toString()));
		for (StackTraceElement frame : e.getStackTrace())
		{
			// Frames are indented like a printed stack trace, so the rows read as one trace under
			// the exception text.
			result.add(new SimpleResult(level, "    at " + frame));
		}
		return result;
	}

	@Override
	public MSG_LEVEL getShowLevel()
	{
		return level;
	}

	@Override
	public String getReason()
	{
		return reason;
	}

	@Override
	public String toString()
	{
		// For example "ERROR: bad value", the level name followed by the reason.
		return level + ": " + reason;
	}
}
