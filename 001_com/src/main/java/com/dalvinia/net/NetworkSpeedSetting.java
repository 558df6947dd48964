package com.dalvinia.net;

import java.io.Serializable;

/**
 * A network speed a virtual user's connection is limited to, such as a modem's or an office
 * LAN's.  A speed of 0 means no limit.
 */
public class NetworkSpeedSetting implements Serializable
{
	private static final long serialVersionUID = 1L;

	public NetworkSpeedSetting(String name, long bits_per_second)
	{
		_name = name;
		_bits_per_second = bits_per_second;
	}

	public String getName()
	{
		return _name;
	}

	/**
	 * @return the speed in bits per second; 0 for no limit
	 */
	public long getBitsPerSecond()
	{
		return _bits_per_second;
	}

	@Override
	public String toString()
	{
		return _name;
	}

	private final String _name;
	private final long _bits_per_second;
}
