package com.dalvinia.realbrowsers.recording;

/**
 * Records the steps a user takes in a real browser: the recording extension loaded in the
 * browser sends each step to the recorder's URL.
 *
 * Only the URL for now: the recorder serving it comes with the recording proxy.
 */
public class RealBrowserRecorder
{
	private RealBrowserRecorder()
	{
	}

	public static synchronized RealBrowserRecorder getInstance()
	{
		if (INSTANCE == null)
			INSTANCE = new RealBrowserRecorder();
		return INSTANCE;
	}

	/**
	 * @return the URL the recording extension sends steps to, or null while no recorder serves it
	 */
	public String getRecorderURL()
	{
		return _url;
	}

	public void setRecorderURL(String url)
	{
		_url = url;
	}

	private String _url;
	private static RealBrowserRecorder INSTANCE;
}
