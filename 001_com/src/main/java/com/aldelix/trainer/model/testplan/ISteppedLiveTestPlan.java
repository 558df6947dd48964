package com.aldelix.trainer.model.testplan;

/**
 * A step of a running test plan. The controller calls the current step about once a second;
 * the step changes the test through the bridge and returns the step to call next.
 */
public interface ISteppedLiveTestPlan
{
	/**
	 * @return the step to call next (this one while it lasts), or null when the plan is over.
	 */
	ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener);

	/**
	 * Called once when the test ends while this step is current.
	 */
	void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener);

	/**
	 * @return the step as the user reads it: its name, users and duration.
	 */
	IHumanReadableTestPlanStep getHumanReadableForm();
}
