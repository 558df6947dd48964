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
 * An entry of a load profile: the users that play one test case, with their think times,
 * network speed and browser.
 */
public class LoadProfileEntry implements Serializable
{
	private static final long serialVersionUID = 1L;

	public LoadProfileEntry(ITestcase testcase)
	{
		_testcase = testcase;
	}

	public ITestcase getTestcase()
	{
		return _testcase;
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

	void setProfile(LoadProfile profile)
	{
		_profile = profile;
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

	private final ITestcase _testcase;
	private ThinkTimeGenerator _ttg = ThinkTimeGenerator.getDefaultGenerator();
	private NetworkSpeedSetting _speed;
	private BrowserSpecification _browser_spec;
	private LoadProfile _profile;
}
