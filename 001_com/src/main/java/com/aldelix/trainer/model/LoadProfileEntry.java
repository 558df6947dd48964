package com.aldelix.trainer.model;

import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;

import java.io.Serializable;

/**
 * An entry of a load profile: the users that play one test case. The weight says what share
 * of the profile's users play it.
 */
public class LoadProfileEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * How the users added to the entry at once start.
	 */
	public enum StartMode
	{
		/** each at a random time within the ramp */
		RANDOM,
		/** all at once */
		IMMEDIATE
	}

	public LoadProfileEntry(ITestcase testcase)
	{
		_testcase = testcase;
	}

	public ITestcase getITestcase()
	{
		return _testcase;
	}

	/**
	 * @return the name of the entry's test case
	 */
	public String getName()
	{
		return _testcase != null ? _testcase.getName() : null;
	}

	/**
	 * @return the entry's share of the profile's users, relative to the weights of the other entries
	 */
	public int getWeight()
	{
		return _weight;
	}

	public void setWeight(int weight)
	{
		_weight = weight;
	}

	/**
	 * @return how many times a user plays the test case at most; 0 for no limit
	 */
	public int getMaximumRepeats()
	{
		return _maximum_repeats;
	}

	public StartMode getStartMode()
	{
		return _start_mode;
	}

	public void setThinkTimeGenerator(ThinkTimeGenerator ttg)
	{
		_ttg = ttg;
	}

	public void setSpeed(NetworkSpeedSetting speed)
	{
		_speed = speed;
	}

	/**
	 * @return the browser the users play as; the profile's default browser when the entry names none
	 */
	public BrowserSpecification getBrowserSpecification()
	{
		if (_browser_spec == null && _profile != null)
			return _profile.getDefaultBrowserSpec();
		return _browser_spec;
	}

	/**
	 * Creates the context a user of this entry plays in.
	 * @param config the configuration of the test's users; null for a replay
	 * @param mode how the user plays
	 */
	public UserContext createUserContext(VUConfigurationData config, ReplayMode mode)
	{
		NetworkContext network_context = new NetworkContext();
		network_context.setIncomingBandwidthLimit(_speed);
		return new UserContext(_testcase, mode, _ttg, network_context);
	}

	void setProfile(LoadProfile profile)
	{
		_profile = profile;
	}

	@Override
	public String toString()
	{
		return getName() + " (weight " + _weight + ")";
	}

	private final ITestcase _testcase;
	private int _weight = 1;
	private int _maximum_repeats = 0;
	private StartMode _start_mode = StartMode.RANDOM;
	private ThinkTimeGenerator _ttg = ThinkTimeGenerator.getDefaultGenerator();
	private NetworkSpeedSetting _speed;
	private BrowserSpecification _browser_spec;
	private LoadProfile _profile;
}
