package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Error;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The last replay of a browser test case, with its errors.
 *
 * Only its errors for now: the steps played, logs and screenshots come with the
 * real-browser support.
 */
public class BrowserTestcaseReplay implements Serializable
{
	private static final long serialVersionUID = 1L;

	public List<Error> getErrors()
	{
		return _errors;
	}

	private final List<Error> _errors = new ArrayList<Error>();
}
