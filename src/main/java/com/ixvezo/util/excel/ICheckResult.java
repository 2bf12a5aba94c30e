package com.ixvezo.util.excel;

/**
 * One row of a run's outcome: its level and the text shown for it.
 */
public interface ICheckResult
{
	enum MSG_LEVEL
	{
		ERROR, WARNING, INFO
	}

	MSG_LEVEL getShowLevel();

	String getReason();
}
