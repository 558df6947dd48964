package com.dalvinia.net.http.proxy;

import com.aldelix.util.DebugProperties;

/**
 * Finds the proxy of each request from an automatic configuration (PAC) script.
 *
 * Only its debug switch for now: the browsers' proxy settings log the configuration files
 * they read when it is on. The script's evaluation comes with the recorder's proxy support.
 */
public class AutoProxyCalculator
{
	/** Logs the automatic configuration files read. */
	public static boolean _debug_autoconfig_trap = DebugProperties.getDebugState("AutoProxyCalculator.trap");
}
