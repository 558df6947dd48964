package com.aldelix.trainer.model.testplan;

import com.aldelix.util.TranslatableText;

/**
 * A step of a test plan as the user reads it.
 */
public interface IHumanReadableTestPlanStep
{
	TranslatableText getName();

	long getUserLevel();

	long getDurationMillis();

	long getStartTimeMillis();

	/**
	 * @return true if the users hold steady during the step (a plateau), false while they ramp.
	 */
	boolean isPlateau();
}
