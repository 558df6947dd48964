package com.aldelix.trainer.model.testplan;

/**
 * Told of what a running test plan does; handed to each step of the plan with the bridge.
 */
public interface ILiveTestPlanListener
{
}
