package com.aldelix.trainer.server;

/**
 * Mac OS X.
 */
public class OSXSystem extends UnknownOSSystem
{
	@Override
	public boolean isOSX()
	{
		return true;
	}
}
