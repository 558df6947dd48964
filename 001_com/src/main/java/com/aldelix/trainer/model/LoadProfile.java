package com.aldelix.trainer.model;

import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.trainer.model.testplan.ISteppedLiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanBridge;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanFactory;
import com.aldelix.trainer.model.testplan.factories.LegacyTestPlan;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a load test plays: its entries (each the users of one test case, with a weight), the
 * test plan of user levels over time, how long the test runs and how often its metrics are
 * sampled. A repository keeps its load profiles beside its test cases.
 */
public class LoadProfile implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** the sample period of a new profile (ms) */
	public static final int DEFAULT_SAMPLE_PERIOD = 10000;
	/** the duration of a new profile (ms) */
	public static final long DEFAULT_DURATION = 30L * 60 * 1000;

	public LoadProfile(String name)
	{
		_name = name;
	}

	/**
	 * Creates a profile of one entry, as a replay plays.
	 * 
	 * @param name the name of the profile
	 * @param entry its entry
	 * @param provider the datasets the users take their values from
	 */
	public static LoadProfile prepareSingleEntryProfile(String name, LoadProfileEntry entry, ParameterSetProvider provider)
	{
		LoadProfile profile = new LoadProfile(name);
		profile.add(entry);
		profile._parameter_set_provider = provider;
		return profile;
	}

	public String getName()
	{
		return _name;
	}

	
	//-------------------------------------------------------------------------------------
	// Entries
	
	
	public void add(LoadProfileEntry entry)
	{
		synchronized (_entries) {
			_entries.add(entry);
		}
		entry.setProfile(this);
	}

	/**
	 * @return the entries (not a copy: synchronize on it to walk it while a test may change it)
	 */
	public List<LoadProfileEntry> getEntries()
	{
		return _entries;
	}

	public int getNumberEntries()
	{
		return _entries.size();
	}

	/**
	 * @return the sum of the entries' weights
	 */
	public int getTotalWeight()
	{
		int total = 0;
		synchronized (_entries) {
			for (LoadProfileEntry entry : _entries)
				total += entry.getWeight();
		}
		return total;
	}

	/**
	 * @return the datasets the users take their values from, or null if not given
	 */
	public ParameterSetProvider getParameterSetProvider()
	{
		return _parameter_set_provider;
	}

	/**
	 * @return the browser the users play as, unless an entry names one
	 */
	public BrowserSpecification getDefaultBrowserSpec()
	{
		return _default_browser_spec;
	}

	public void setDefaultBrowserSpec(BrowserSpecification spec)
	{
		_default_browser_spec = spec;
	}

	/**
	 * Readies the profile for a test: it must have an entry, and each entry a test case.
	 * 
	 * @throws IllegalStateException if it does not
	 */
	public void prepareForTest()
	{
		if (_entries.isEmpty())
			throw new IllegalStateException("LoadProfile.prepareForTest() - the profile " + _name + " has no entries");
		for (LoadProfileEntry entry : _entries) {
			if (entry.getITestcase() == null)
				throw new IllegalStateException("LoadProfile.prepareForTest() - an entry of the profile " + _name + " has no test case");
		}
	}

	
	//-------------------------------------------------------------------------------------
	// Sampling
	
	
	/**
	 * @return how often the test's metrics are sampled (ms)
	 */
	public int getSamplePeriod()
	{
		return _sample_period;
	}

	/**
	 * @param sample_period how often the test's metrics are sampled (ms)
	 */
	public void setSamplePeriod(int sample_period)
	{
		_sample_period = sample_period;
	}

	public Duration getSamplePeriodDuration()
	{
		return Duration.millisecondsToDuration(_sample_period);
	}

	
	//-------------------------------------------------------------------------------------
	// Test plan and duration
	
	
	public void setTestDurationConfiguration(TestDurationConfiguration config)
	{
		_duration_config = config;
	}

	/**
	 * @return the plan of user levels over the test: the one set, or else the classic plan
	 *         (one user, one more each minute) for the test's duration
	 */
	public ISteppedTestPlanFactory getTestPlan()
	{
		if (_test_plan != null)
			return _test_plan;
		return new LegacyTestPlan(1, 1, 0, 60 * 1000L, 0, 0, getConfiguredDuration());
	}

	public void setTestPlan(ISteppedTestPlanFactory plan)
	{
		_test_plan = plan;
	}

	/**
	 * @return how long the test runs (ms): its configured duration, or less if its plan ends sooner
	 */
	public long getTotalDuration()
	{
		long duration = getConfiguredDuration();
		if (_test_plan != null)
			duration = Math.min(duration, _test_plan.getTotalDurationHint().toMilliSeconds());
		return duration;
	}

	private long getConfiguredDuration()
	{
		return _duration_config != null ? _duration_config.getDuration().toMilliSeconds() : DEFAULT_DURATION;
	}

	/**
	 * Walks the test plan through the test's duration, a second at a time, as the controller
	 * plays it.
	 * 
	 * @return the most users the plan reaches
	 */
	public long getEstimatedMaxUsers()
	{
		PlanEstimate estimate = new PlanEstimate();
		final long duration = getTotalDuration();
		ISteppedLiveTestPlan step = getTestPlan().createTestPlan();
		while (step != null && !estimate._stopped && estimate._time <= duration) {
			step = step.performTestActions(estimate, estimate);
			estimate._time += 1000;
		}
		return Math.max(estimate._max_users, getTestPlan().getStartingUsersHint());
	}

	/**
	 * A test that only counts the users a plan asks for.
	 */
	private static class PlanEstimate implements ISteppedTestPlanBridge, ILiveTestPlanListener
	{
		public long getTimeIntoTest()
		{
			return _time;
		}

		public void adjustUsers(long users, long ramp_ms)
		{
			_max_users = Math.max(_max_users, users);
		}

		public void stopTest()
		{
			_stopped = true;
		}

		long _time = 0;
		long _max_users = 0;
		boolean _stopped = false;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
	private final List<LoadProfileEntry> _entries = Collections.synchronizedList(new ArrayList<LoadProfileEntry>());
	private int _sample_period = DEFAULT_SAMPLE_PERIOD;
	private TestDurationConfiguration _duration_config;
	private ISteppedTestPlanFactory _test_plan;
	private BrowserSpecification _default_browser_spec;
	private transient ParameterSetProvider _parameter_set_provider;
}
