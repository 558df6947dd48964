package com.dalvinia.vm;

import com.aldelix.util.Debug;

/**
 * Settings of the Java VM that the network code depends on. They are read when
 * the core plug-in starts ({@link #initialize()}), or on first use.
 */
public class VmProperties
{
	/**
	 * Reads the VM's settings and writes them to the log.
	 */
	public static synchronized void initialize()
	{
		_sni_enabled = Boolean.parseBoolean(System.getProperty(SNI_PROPERTY, "true"));
		Debug.log.out("VmProperties.initialize() - Java " + System.getProperty("java.version") + " ("
				+ System.getProperty("java.vendor") + "), maximum heap " + (Runtime.getRuntime().maxMemory() >> 20)
				+ " MB, SNI " + (_sni_enabled ? "enabled" : "disabled"));
	}

	/**
	 * @return true if the VM's SSL engines send the server name indication (SNI)
	 * extension, as they do unless {@value #SNI_PROPERTY} is false.
	 */
	public static synchronized boolean isSNIEnabled()
	{
		if (_sni_enabled == null)
			_sni_enabled = Boolean.parseBoolean(System.getProperty(SNI_PROPERTY, "true"));
		return _sni_enabled;
	}

	private static final String SNI_PROPERTY = "jsse.enableSNIExtension";

	private static Boolean _sni_enabled;
}
