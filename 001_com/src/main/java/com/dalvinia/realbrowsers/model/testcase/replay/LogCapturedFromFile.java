package com.dalvinia.realbrowsers.model.testcase.replay;

import com.aldelix.util.Debug;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * A log read from the file the browser or its driver wrote, when it was captured (the file
 * goes with the browser's profile).
 */
public class LogCapturedFromFile extends BrowserTestcaseLog
{
	private static final long serialVersionUID = 1L;

	public LogCapturedFromFile(BrowserTestcaseReplayLogType type, File file)
	{
		super(type);
		String text;
		try
		{
			text = FileUtilities.loadTextFile(file);
		}
		catch (IOException e)
		{
			Debug.log.out("LogCapturedFromFile - unable to read " + file, e);
			text = "";
		}
		_text = text;
	}

	@Override
	public String getText()
	{
		return _text;
	}

	private final String _text;
}
