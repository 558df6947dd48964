package com.aldelix.browser;

import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;

import java.io.File;
import java.util.ArrayList;

/**
 * Safari on OSX, which uses the system-wide proxy settings.
 */
public class Safari extends Browser
{
	private static final long serialVersionUID = 1L;

	public Safari(String name, String version, File path)
	{
		super(name, version, path);
		setUseSystemSettings(true);
	}

	/**
	 * @return Safari if it is installed (OSX only), or null
	 */
	public static ArrayList<Browser> findInstallations()
	{
		if (!SystemFactory.getInstance().getSystem().isOSX())
			return null;
		File app = new File("/Applications/Safari.app");
		if (!app.exists())
			return null;
		ArrayList<Browser> list = new ArrayList<Browser>();
		try
		{
			OSXVersionParser parser = new OSXVersionParser();
			parser.parse(app.getCanonicalPath() + "/Contents/Info.plist");
			list.add(new Safari("Safari", parser.getVersion(), app));
		}
		catch (Exception e)
		{
			Debug.log.out("Safari.findInstallations()", e);
		}
		return list;
	}

	@Override
	protected java.util.List<String> getExecutionArguments(boolean include_executable, String url, BrowserLaunchContext blc)
	{
		// applications bundles are started through "open"
		ArrayList<String> args = new ArrayList<String>();
		args.add("open");
		args.add("-W");
		args.add("-a");
		args.add(getPath());
		if (url != null)
			args.add(url);
		return args;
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
