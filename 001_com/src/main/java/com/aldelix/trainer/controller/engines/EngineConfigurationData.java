package com.aldelix.trainer.controller.engines;

import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.util.Duration;

import java.io.Serializable;
import java.util.Properties;
import java.util.TimeZone;

/**
 * The configuration the controller sends a load engine for a test (or, between tests, for its
 * idle sampling): what its users play, the datasets they take their values from, how often each
 * plays its test case at most, and the controller's settings the engine applies (its time zone,
 * the users' read time-out, session logging, connection diagnosis).
 */
public class EngineConfigurationData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The configuration of a test of the result's load profile.
	 *
	 * @param engine_set the engine's metric set in the result
	 * @param provider the datasets of the users
	 */
	public EngineConfigurationData(LoadtestResult result, EngineMetricSetDefinition engine_set, ParameterSetProvider provider)
	{
		this(result, result.getLoadProfile(), engine_set, provider);
		StringBuilder repeats = new StringBuilder();
		for (LoadProfileEntry entry : result.getLoadProfile().getEntries())
			repeats.append(repeats.length() > 0 ? "," : "").append(entry.getMaximumRepeats());
		_max_repeats = repeats.toString();
	}

	private EngineConfigurationData(LoadtestResult result, LoadProfile profile, EngineMetricSetDefinition engine_set, ParameterSetProvider provider)
	{
		_vu_config = new VUConfigurationData(result, profile,
				new TestConfigurationDescription(result.getDefinition().getTestSummaryDefinition(), engine_set));
		_provider = provider;
		SystemProperties props = SystemProperties.getInstance();
		_properties.setProperty("DefaultAgentReadTimeout", String.valueOf(props.getDefaultAgentReadTimeout().toMilliSeconds()));
		_properties.setProperty("SessionLogging", String.valueOf(props.isSessionLoggingEnabled()));
		_properties.setProperty("SessionLoggingNumUsers", String.valueOf(props.getSessionLoggingNumUsers()));
		_connection_diagnostic_period = props.getConnectionDiagnosticPeriod();
	}

	/**
	 * @param result the engine's live results between tests
	 * @param engine_set the engine's metric set in them
	 * @return the configuration of an engine that runs no test
	 */
	public static EngineConfigurationData createIdleTestConfigurationData(LoadtestResult result, EngineMetricSetDefinition engine_set)
	{
		return new EngineConfigurationData(result, null, engine_set, null);
	}

	public VUConfigurationData getVuConfigurationData()
	{
		return _vu_config;
	}

	public String getName()
	{
		return _vu_config.getName();
	}

	public TimeZone getControllerTimeZone()
	{
		return _time_zone;
	}

	/**
	 * Readies the load profile the engine received for its test.
	 *
	 * @throws IllegalStateException if an entry has no test case
	 */
	public void initializeLoadProfile()
	{
		LoadProfile profile = _vu_config.getLoadProfile();
		if (profile != null)
			profile.prepareForTest();
	}

	/**
	 * @return the datasets of the users; null for none
	 */
	public ParameterSetProvider getParameterProvider()
	{
		return _provider;
	}

	/**
	 * @return how many times a user of each entry plays its test case at most (0: no limit),
	 *         separated by commas; null between tests
	 */
	public String getMaxRepeats()
	{
		return _max_repeats;
	}

	/**
	 * Sets the controller's settings as the engine's system properties, but those the engine's
	 * VM was started with.
	 */
	public void applySystemProperties()
	{
		for (String name : _properties.stringPropertyNames())
		{
			if (System.getProperty(name) == null)
				System.setProperty(name, _properties.getProperty(name));
		}
	}

	/**
	 * @return how often the engine logs its users' connections, or null for never
	 */
	public Duration getConnectionDiagnosticPeriod()
	{
		return _connection_diagnostic_period;
	}

	/**
	 * @return when the configuration was made (ms since 1970)
	 */
	public long getTestStartTime()
	{
		return _test_start_time;
	}

	private final VUConfigurationData _vu_config;
	private final ParameterSetProvider _provider;
	private String _max_repeats;
	private final TimeZone _time_zone = TimeZone.getDefault();
	private final long _test_start_time = System.currentTimeMillis();
	private final Properties _properties = new Properties();
	private final Duration _connection_diagnostic_period;
}
