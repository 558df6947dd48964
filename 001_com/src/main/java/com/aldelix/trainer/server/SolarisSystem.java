package com.aldelix.trainer.server;

/**
 * Solaris 7 and 8 (SunOS 5.7 and 5.8).
 */
public class SolarisSystem extends UnknownOSSystem
{
	@Override
	public boolean isSolaris()
	{
		return true;
	}
}
