package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Error;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The last replay of a browser test case: its errors (with the screenshot and page of each),
 * the number of steps played and the logs of the browser and its driver.
 */
public class BrowserTestcaseReplay implements Serializable
{
	private static final long serialVersionUID = 1L;

	public List<Error> getErrors()
	{
		return _errors;
	}

	/**
	 * @return the number of steps played to their end
	 */
	public int getStepsPlayed()
	{
		return _steps_played;
	}

	public void setStepsPlayed(int steps)
	{
		_steps_played = steps;
	}

	public List<BrowserTestcaseLog> getLogs()
	{
		return _logs;
	}

	private final List<Error> _errors = new ArrayList<Error>();
	private final List<BrowserTestcaseLog> _logs = new ArrayList<BrowserTestcaseLog>();
	private int _steps_played;
}
