package com.dalvinia.realbrowsers.model.steps;

import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.verifiers.Verifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A step of a browser test case (go to a URL, click...), with the verifiers checking the
 * browser after it.
 */
public abstract class BrowserStep implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @return what the step does, for people ("Go to http://...")
	 */
	public abstract String getDescription();

	/**
	 * Plays the step in the context's browser.
	 */
	public abstract void play(SteppedTestcaseExecutionContext context) throws TestcaseFailure;

	/**
	 * Plays the step, then checks the browser with each verifier.
	 *
	 * @throws TestcaseFailure if the step fails or a verifier does
	 */
	public void playAndVerify(SteppedTestcaseExecutionContext context) throws TestcaseFailure
	{
		play(context);
		for (Verifier verifier : _verifiers)
		{
			if (!verifier.verify(context))
				throw new TestcaseFailure(verifier.getFailureDescription());
		}
	}

	public List<Verifier> getVerifiers()
	{
		return _verifiers;
	}

	public void addVerifier(Verifier verifier)
	{
		_verifiers.add(verifier);
	}

	@Override
	public String toString()
	{
		return getDescription();
	}

	private final List<Verifier> _verifiers = new ArrayList<Verifier>();
}
