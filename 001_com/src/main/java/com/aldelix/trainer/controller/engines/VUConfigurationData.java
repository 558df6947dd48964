package com.aldelix.trainer.controller.engines;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.net.hostname.HostnameResolver;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.io.Serializable;

/**
 * What the virtual users of a test are configured with: the results of the test they play
 * in, with its definition of the metric sets, and on a load engine the test's load profile and
 * description and the resolver of the host names their connections share.
 */
public class VUConfigurationData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The users of a replay.
	 */
	public VUConfigurationData(LoadtestResult result)
	{
		this(result, result.getLoadProfile(), null);
	}

	/**
	 * @param profile the profile the users play; null between tests
	 */
	public VUConfigurationData(LoadtestResult result, LoadProfile profile, TestConfigurationDescription description)
	{
		_result = result;
		_profile = profile;
		_description = description;
	}

	public LoadtestResult getResult()
	{
		return _result;
	}

	public String getName()
	{
		return _result.getName();
	}

	/**
	 * @return the load profile the users play; null when no test is configured
	 */
	public LoadProfile getLoadProfile()
	{
		return _profile;
	}

	/**
	 * @return the test, on a load engine; null for a replay
	 */
	public TestConfigurationDescription getTestDescription()
	{
		return _description;
	}

	/**
	 * @return the resolver of the host names of the users' connections, made on first use
	 */
	public synchronized HostnameResolver getHostnameResolver()
	{
		if (_hostname_resolver == null)
			_hostname_resolver = LocalHostnameResolverFactory.INSTANCE.createResolver();
		return _hostname_resolver;
	}

	private final LoadtestResult _result;
	private final LoadProfile _profile;
	private final TestConfigurationDescription _description;
	private transient HostnameResolver _hostname_resolver;
}
