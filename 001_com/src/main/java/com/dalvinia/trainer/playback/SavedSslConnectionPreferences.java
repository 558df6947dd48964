package com.dalvinia.trainer.playback;


/**
 * The SSL connection preferences a test case was recorded with, saved with it so that its
 * replays connect the same way.
 */
public class SavedSslConnectionPreferences extends SslConnectionPreferences
{
	private static final long serialVersionUID = 1L;

	public SavedSslConnectionPreferences(SslConnectionPreferences preferences)
	{
		super(preferences.getProtocol());
	}
}
