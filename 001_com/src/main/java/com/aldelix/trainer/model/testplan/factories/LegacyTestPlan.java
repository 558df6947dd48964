package com.aldelix.trainer.model.testplan.factories;

import com.aldelix.trainer.model.testplan.HumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.trainer.model.testplan.ISteppedLiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanBridge;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.util.TranslatableText;
import com.dalvinia.util.Duration;

/**
 * The classic load profile's plan: the test starts with the initial users; each step adds
 * users over the ramp time, then holds them for the hold time, until the maximum is reached
 * (0: no maximum) or the test's time is up.
 * 
 * A step adds the ramp users (linear) or, with an exponential part, that percentage of the
 * users already running: 0 is linear, 100 exponential.
 */
public class LegacyTestPlan implements ISteppedTestPlanFactory
{
	private static final long serialVersionUID = 1L;

	public LegacyTestPlan(long initial_vus, long ramp_vus, long ramp_ms, long hold_ms, long exponential_vus, long maximum_vus, long loadtest_ms)
	{
		_initial_vus = initial_vus;
		_ramp_vus = ramp_vus;
		_ramp_ms = ramp_ms;
		_hold_ms = hold_ms;
		_exponential_vus = exponential_vus;
		_maximum_vus = maximum_vus;
		_loadtest_ms = loadtest_ms;
	}

	public long getInitialVUs()
	{
		return _initial_vus;
	}

	public long getRampVUs()
	{
		return _ramp_vus;
	}

	public long getRampMilliseconds()
	{
		return _ramp_ms;
	}

	public long getHoldMilliseconds()
	{
		return _hold_ms;
	}

	/**
	 * @return the exponential part of each step's increase, in percent of the users running (0 linear, 100 exponential)
	 */
	public long getExponentialVUs()
	{
		return _exponential_vus;
	}

	/**
	 * @return the most users the plan runs, 0 for no maximum
	 */
	public long getMaximumVUs()
	{
		return _maximum_vus;
	}

	public long getLoadtestMilliseconds()
	{
		return _loadtest_ms;
	}

	/**
	 * @return the users after the step that follows the given level
	 */
	long nextLevel(long users)
	{
		long increase = (_ramp_vus * (100 - _exponential_vus) + users * _exponential_vus) / 100;
		long next = users + Math.max(1, increase);
		if (_maximum_vus > 0 && next > _maximum_vus)
			next = _maximum_vus;
		return next;
	}

	public ISteppedLiveTestPlan createTestPlan()
	{
		return new LiveStep(0, _initial_vus, _initial_vus, 0);
	}

	public long getStartingUsersHint()
	{
		return _initial_vus;
	}

	public Duration getTotalDurationHint()
	{
		return Duration.millisecondsToDuration(_loadtest_ms);
	}

	@Override
	public Object clone()
	{
		return new LegacyTestPlan(_initial_vus, _ramp_vus, _ramp_ms, _hold_ms, _exponential_vus, _maximum_vus, _loadtest_ms);
	}

	/**
	 * A step of the running plan: a ramp from one level to the next, then its hold.
	 */
	private class LiveStep implements ISteppedLiveTestPlan
	{
		LiveStep(long start_ms, long from_users, long to_users, long ramp_ms)
		{
			_start_ms = start_ms;
			_from_users = from_users;
			_to_users = to_users;
			_step_ramp_ms = ramp_ms;
		}

		public ISteppedLiveTestPlan performTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
		{
			if (bridge.getTimeIntoTest() >= _loadtest_ms) {
				bridge.stopTest();
				return null;
			}
			if (!_started) {
				bridge.adjustUsers(_to_users, Math.max(1, _step_ramp_ms));
				_started = true;
			}
			boolean at_maximum = _maximum_vus > 0 && _to_users >= _maximum_vus;
			if (!at_maximum && bridge.getTimeIntoTest() >= _start_ms + _step_ramp_ms + _hold_ms)
				return new LiveStep(bridge.getTimeIntoTest(), _to_users, nextLevel(_to_users), _ramp_ms);
			return this;
		}

		public void endTestActions(ISteppedTestPlanBridge bridge, ILiveTestPlanListener listener)
		{
		}

		public IHumanReadableTestPlanStep getHumanReadableForm()
		{
			HumanReadableTestPlanStep step = new HumanReadableTestPlanStep();
			step.setName(new TranslatableText(_from_users == _to_users ? _to_users + " users" : "Ramp from " + _from_users + " to " + _to_users + " users"));
			step.setStartTimeMillis(_start_ms);
			step.setDurationMillis(Math.min(_step_ramp_ms + _hold_ms, Math.max(0, _loadtest_ms - _start_ms)));
			step.setUserLevel(_to_users);
			step.setIsPlateau(_step_ramp_ms == 0);
			return step;
		}

		private final long _start_ms;
		private final long _from_users;
		private final long _to_users;
		private final long _step_ramp_ms;
		private boolean _started = false;
	}

	private final long _initial_vus;
	private final long _ramp_vus;
	private final long _ramp_ms;
	private final long _hold_ms;
	private final long _exponential_vus;
	private final long _maximum_vus;
	private final long _loadtest_ms;
}
