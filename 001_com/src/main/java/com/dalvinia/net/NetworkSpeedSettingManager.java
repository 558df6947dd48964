package com.dalvinia.net;

import com.aldelix.util.TextFactory;

/**
 * Knows the network speeds users can be given, and the one replays use.
 */
public class NetworkSpeedSettingManager
{
	private NetworkSpeedSettingManager()
	{
	}

	public static synchronized NetworkSpeedSettingManager getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new NetworkSpeedSettingManager();
		return INSTANCE;
	}

	/**
	 * @return the speed a replay plays at unless told otherwise: no limit
	 */
	public NetworkSpeedSetting getReplayDefaultSetting()
	{
		return _unlimited;
	}

	private final NetworkSpeedSetting _unlimited = new NetworkSpeedSetting(TextFactory.getText("NetworkSpeedSetting.unlimited"), 0);
	private static NetworkSpeedSettingManager INSTANCE;
}
