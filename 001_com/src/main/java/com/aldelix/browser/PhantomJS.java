package com.aldelix.browser;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;

import java.io.File;
import java.util.ArrayList;

/**
 * PhantomJS, the headless browser, when it is on the path.
 */
public class PhantomJS extends Browser
{
	private static final long serialVersionUID = 1L;

	public PhantomJS(String version, File path)
	{
		super(BrowserType.PhantomJS.getDescription(), version, path);
	}

	/**
	 * @return PhantomJS if the phantomjs executable is on the path (not on Windows), or null
	 */
	public static ArrayList<Browser> findInstallations()
	{
		iSystem system = SystemFactory.getInstance().getSystem();
		if (system.isWindows())
			return null;
		try
		{
			String path = system.executeAndRead("which phantomjs").trim();
			if (path.isEmpty() || !new File(path).exists())
				return null;
			ArrayList<Browser> list = new ArrayList<Browser>();
			list.add(new PhantomJS(system.executeAndRead(path + " --version").trim(), new File(path)));
			return list;
		}
		catch (Exception e)
		{
			Debug.log.out("PhantomJS.findInstallations()", e);
			return null;
		}
	}

	@Override
	public boolean isRecordingSupported()
	{
		return false;
	}

	@Override
	public BrowserType getType()
	{
		return BrowserType.PhantomJS;
	}

	@Override
	public void clearCache()
	{
	}

	@Override
	public void clearCookies()
	{
	}
}
