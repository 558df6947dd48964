package jtools.license;

/**
 * Stand-in for the licence library's monitor of the controller (the program
 * itself, as opposed to its load engines). The licence server it stands in
 * for can't be had here, so it always refuses: every product is unlicensed
 * and the program runs as an unlicensed free user. It makes no key.
 */
public class ControllerLicenseMonitor implements LicenseMonitor
{
	public static synchronized ControllerLicenseMonitor getInstance()
	{
		if (_instance == null)
			_instance = new ControllerLicenseMonitor();
		return _instance;
	}

	private ControllerLicenseMonitor()
	{
	}

	/**
	 * Always refuses.
	 *
	 * @return null: no product is licensed
	 */
	public String checkLicense(String product)
	{
		return null;
	}

	private static ControllerLicenseMonitor _instance;
}
