package com.dalvinia.servers;

import com.aldelix.util.Debug;

import jtools.license.LicenseMonitor;

/**
 * Plain stand-in for the load tester's configuration of the server monitors
 * (the agents that measure the servers under test, on other machines), which
 * is not part of this program. The monitors run under the controller's
 * licence; with no monitors configured there is none to attach it to.
 */
public class ServerMonitorConfigurationManager
{
	/**
	 * Attaches the server monitors to the controller's licence monitor when the
	 * load tester starts.
	 */
	public static void attachLicenseListener(LicenseMonitor monitor)
	{
		Debug.log.out("ServerMonitorConfigurationManager.attachLicenseListener() - no server monitors configured");
	}
}
