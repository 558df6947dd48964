package com.aldelix.browser;

/**
 * What a browser is launched for.
 */
public enum BrowserLaunchContext
{
	/** A browser window of its own, recording through the recorder's proxy. */
	EXTERNAL_RECORDING_WINDOW,
	/** The browser control embedded in the program's own window. */
	EMBEDDED_CONTROL
}
