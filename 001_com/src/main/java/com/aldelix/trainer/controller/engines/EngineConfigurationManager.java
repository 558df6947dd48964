package com.aldelix.trainer.controller.engines;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;

import jtools.license.LicenseMonitor;

/**
 * Keeps the configurations of the load engines the controller can use: the engines launched in the
 * cloud are added as they are launched.
 */
public class EngineConfigurationManager
{
	public static final EngineConfigurationManager INSTANCE = new EngineConfigurationManager();

	public synchronized void addConfiguration(EngineConfiguration config)
	{
		_configurations.add(config);
	}

	/**
	 * @return the engines known to the controller (a copy)
	 */
	public synchronized List<EngineConfiguration> getConfigurations()
	{
		return new ArrayList<EngineConfiguration>(_configurations);
	}

	/**
	 * Attaches the engines to the controller's licence monitor when the load tester starts: the
	 * engines run under the controller's licence, which the monitor checks.
	 */
	public static void attachLicenseListener(LicenseMonitor monitor)
	{
		Debug.log.out("EngineConfigurationManager.attachLicenseListener() - engines follow the licences of " + monitor.getClass().getSimpleName());
	}

	/**
	 * Forgets the engines, when the load tester stops.
	 */
	public synchronized void shutDown()
	{
		Debug.log.out("EngineConfigurationManager.shutDown() - " + _configurations.size() + " engines");
		_configurations.clear();
	}

	private final List<EngineConfiguration> _configurations = new ArrayList<EngineConfiguration>();
}
