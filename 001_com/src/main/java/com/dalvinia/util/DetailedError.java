package com.dalvinia.util;

import java.io.Serializable;

/**
 * A message for the user (an error, a warning or a notice of progress) told
 * in detail: what happened, why, and what can be done about it.
 */
public class DetailedError implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param title a short name for what happened.
	 * @param summary one sentence telling what happened.
	 * @param cause why it happened.
	 * @param description what it means for the user, in more detail.
	 * @param solutions the things the user can do about it, one each.
	 */
	public DetailedError(String title, String summary, String cause, String description, String[] solutions)
	{
		_title = title;
		_summary = summary;
		_cause = cause;
		_description = description;
		_solutions = solutions;
	}

	@Override
	public String toString()
	{
		return _title + ": " + _summary;
	}

	private final String _title;
	private final String _summary;
	private final String _cause;
	private final String _description;
	private final String[] _solutions;
}
