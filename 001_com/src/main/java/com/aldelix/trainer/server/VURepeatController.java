package com.aldelix.trainer.server;

/**
 * Says whether a virtual user of a profile entry plays its test case again: as many times as
 * the entry allows at most, or without limit, until the user is stopped.
 */
public class VURepeatController
{
	/**
	 * @param max_repeats how many times a user plays the test case at most; 0 for no limit
	 */
	public VURepeatController(int max_repeats)
	{
		_max_repeats = max_repeats;
	}

	/**
	 * @param max_repeats the entries' maximum repeats, separated by commas, in the order of the
	 *            entries (0 or nothing: no limit); null for no limit at all
	 * @return the controllers of the entries
	 */
	public static VURepeatController[] parseMaxRepeats(String max_repeats)
	{
		if (max_repeats == null || max_repeats.trim().isEmpty())
			return new VURepeatController[0];
		String[] values = max_repeats.split(",");
		VURepeatController[] controllers = new VURepeatController[values.length];
		for (int i = 0; i < values.length; i++)
			controllers[i] = new VURepeatController(values[i].trim().isEmpty() ? 0 : Integer.parseInt(values[i].trim()));
		return controllers;
	}

	/**
	 * @param played how many times the user has played its test case
	 * @return true if the user plays it again
	 */
	public boolean repeat(int played)
	{
		return _max_repeats <= 0 || played < _max_repeats;
	}

	private final int _max_repeats;
}
