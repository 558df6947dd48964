package com.aldelix.trainer.model;

import com.aldelix.util.Debug;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.util.Duration;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The program's settings. The locations (preferences, configuration, workspace,
 * utils plug-in) are set by the core plug-in when it starts; until then they
 * are those of a default workspace in the user's home folder. The other
 * settings are read from {@value #SETTINGS_FILE_NAME} in the preferences
 * folder, and a Java system property of the same name overrides each of them.
 */
public class SystemProperties
{
	public static final String SETTINGS_FILE_NAME = "system.properties";

	private static String _workspace_location = System.getProperty("user.home") + File.separator + "WebPerformance7";

	/**
	 * The folder of the user's preferences (the core plug-in's state location).
	 */
	public static String PREFS_FILE_LOCATION = _workspace_location + File.separator + ".metadata" + File.separator
			+ ".plugins" + File.separator + "com.dalvinia.util";

	private static String _config_location;
	private static String _utils_location;
	private static SystemProperties _instance;

	public static synchronized SystemProperties getInstance()
	{
		if (_instance == null)
			_instance = new SystemProperties(new File(PREFS_FILE_LOCATION, SETTINGS_FILE_NAME));
		return _instance;
	}

	private SystemProperties(File settings_file)
	{
		_settings_file = settings_file;
		if (settings_file.isFile())
		{
			try (InputStream in = new FileInputStream(settings_file))
			{
				_settings.load(in);
			}
			catch (IOException | IllegalArgumentException e)
			{
				Debug.log.out("SystemProperties() - unable to read " + settings_file, e);
			}
		}
	}

	// ---- locations

	public static void setPreferencesFileLocation(String location)
	{
		PREFS_FILE_LOCATION = location;
	}

	public static String getPreferencesFileLocation()
	{
		return PREFS_FILE_LOCATION;
	}

	/**
	 * @param location the bundled configuration folder of the core plug-in.
	 */
	public static void setConfigFileLocation(String location)
	{
		_config_location = location;
	}

	/**
	 * @return the bundled configuration folder, or null outside the plug-in.
	 */
	public static String getConfigFileLocation()
	{
		return _config_location;
	}

	public static void setWorkspaceLocation(String location)
	{
		_workspace_location = location;
	}

	public static String getWorkspaceLocation()
	{
		return _workspace_location;
	}

	/**
	 * @param location the folder (or jar file) of the utils plug-in.
	 */
	public static void setUtilsLocation(String location)
	{
		_utils_location = location;
	}

	/**
	 * @return the file at the given path inside the utils plug-in.
	 */
	public static File getUtilsFile(String path)
	{
		return new File(_utils_location, path);
	}

	/**
	 * @return the folder the application was started from, ending with a separator.
	 */
	public static String getApplicationDirectory()
	{
		return System.getProperty("user.dir") + File.separator;
	}

	/**
	 * @return the user's folder of detection rules (DFC files).
	 */
	public static String getDetectionRulesLocation()
	{
		return new File(getPreferencesFileLocation(), "dfc").getPath();
	}

	/**
	 * Copies the engine discovery settings (those named multicast.*) to the VM's
	 * system properties, unless the VM was started with them.
	 */
	public void initializeMulticastProperties()
	{
		for (String name : _settings.stringPropertyNames())
			if (name.startsWith("multicast.") && System.getProperty(name) == null)
				System.setProperty(name, _settings.getProperty(name));
	}

	// ---- load engines

	public void setEngineVersion(Version version)
	{
		_engine_version = version;
	}

	/**
	 * @return the version of the local engine: that of the core plug-in.
	 */
	public Version getEngineVersion()
	{
		return _engine_version;
	}

	/**
	 * @return the version of the software, which is that of its local engine.
	 */
	public Version getSoftwareVersion()
	{
		return _engine_version;
	}

	public int getRmiEnginePort()
	{
		return getInt("RmiEnginePort", 1100);
	}

	/**
	 * @return the address the engine's RMI server listens on, or null for this machine only (the loopback address).
	 */
	public String getEngineRMIAddress()
	{
		return getString("EngineRMIAddress", null);
	}

	public Duration getDefaultAgentReadTimeout()
	{
		return getDuration("DefaultAgentReadTimeout", 60000);
	}

	public boolean isCPUMonitoringDisabled()
	{
		return getBoolean("CPUMonitoringDisabled", false);
	}

	/**
	 * @return the most virtual users (HTTP) the local engine runs.
	 */
	public int getLocalEngineUserCapacity()
	{
		return getInt("LocalEngineUserCapacity", 10000);
	}

	/**
	 * @return the most real browser users the local engine runs.
	 */
	public int getLocalEngineRealUserCapacity()
	{
		return getInt("LocalEngineRealUserCapacity", 25);
	}

	/**
	 * @return the users the local engine offers to run before it runs any.
	 */
	public int getStartingLocalEngineUserCapacity()
	{
		return getInt("StartingLocalEngineUserCapacity", 50);
	}

	/**
	 * @return how many samples of live metrics an engine keeps.
	 */
	public int getEngineLiveMetricCacheSize()
	{
		return getInt("EngineLiveMetricCacheSize", 300);
	}

	/**
	 * @return how often an engine writes the counts of its users' connections to the log, or
	 *         null (the default) for never.
	 */
	public Duration getConnectionDiagnosticPeriod()
	{
		int ms = getInt("ConnectionDiagnosticPeriod", 0);
		return ms > 0 ? Duration.millisecondsToDuration(ms) : null;
	}

	public boolean isSessionLoggingEnabled()
	{
		return getBoolean("SessionLogging", false);
	}

	public String getSessionLoggingLocation()
	{
		return getString("SessionLoggingLocation", new File(getPreferencesFileLocation(), "session_logs").getPath());
	}

	/**
	 * @return how many virtual users of each test case have their sessions logged.
	 */
	public int getSessionLoggingNumUsers()
	{
		return getInt("SessionLoggingNumUsers", 5);
	}

	// ---- recording

	public boolean isManualConfigurePorts()
	{
		return getBoolean("ManualConfigurePorts", false);
	}

	/**
	 * @return the manually configured port of the recording proxy.
	 */
	public int getPort()
	{
		return getInt("RecorderPort", getDefaultPort());
	}

	/**
	 * @return the manually configured port of the recording proxy's SSL server.
	 */
	public int getSecurePort()
	{
		return getInt("RecorderSecurePort", getDefaultSecurePort());
	}

	/**
	 * @return 0: unless configured, the recording proxy listens on a free port the system chooses.
	 */
	public int getDefaultPort()
	{
		return 0;
	}

	/**
	 * @return 0: unless configured, the recording proxy's SSL server listens on a free port the system chooses.
	 */
	public int getDefaultSecurePort()
	{
		return 0;
	}

	/**
	 * @return the host, path and query at which the recording proxy serves its root
	 * certificate (DER encoded) for browsers to install.
	 */
	public String getRootcaCerHPQ()
	{
		return getString("RootcaCerHPQ", "loadtester.recorder/rootca.cer");
	}

	/**
	 * @return the host, path and query at which the recording proxy serves its root
	 * certificate (PEM encoded).
	 */
	public String getRootcaPemHPQ()
	{
		return getString("RootcaPemHPQ", "loadtester.recorder/rootca.pem");
	}

	public boolean useSNIDuringRecording()
	{
		return getBoolean("RecordingUseSNI", true);
	}

	/**
	 * @return the size of the recording sockets' receive buffers, or 0 for the system's default.
	 */
	public int getRecordingSocketReceiveWindowOverride()
	{
		return getInt("RecordingSocketReceiveWindowOverride", 0);
	}

	/**
	 * @return the SSL protocol of the recording proxy's connections with the browser.
	 */
	public String getRecordingSslProtocolPreference()
	{
		return getString("RecordingSslProtocol", "TLS");
	}

	public boolean willUseStrictSslSecurityChecks()
	{
		return getBoolean("StrictSslSecurityChecks", false);
	}

	/**
	 * @return true if recorded transactions are grouped into pages by analysing their content.
	 */
	public boolean isPageAnalysisGroupingEnabled()
	{
		return getBoolean("PageAnalysisGrouping", true);
	}

	/**
	 * @return true if a pause in the network activity starts a new page.
	 */
	public boolean isActivityBasedGroupingEnabled()
	{
		return getBoolean("ActivityBasedGrouping", false);
	}

	/**
	 * @return the milliseconds without network activity that start a new page.
	 */
	public int getActivityBasedGroupingTimeout()
	{
		return getInt("ActivityBasedGroupingTimeout", 2000);
	}

	public boolean getRecordNetworkErrors()
	{
		return getBoolean("RecordNetworkErrors", true);
	}

	public boolean isMultiThreadedRecorderenabled()
	{
		return getBoolean("MultiThreadedRecorder", false);
	}

	public boolean getRecordingRemovesAcceptEncoding()
	{
		return getBoolean("RecordingRemovesAcceptEncoding", false);
	}

	/**
	 * @return true if virtual users build their requests from datasources rather than filters.
	 */
	public boolean getVirtualUserRunWithDatasources()
	{
		return getBoolean("VirtualUserRunWithDatasources", true);
	}

	/**
	 * @return whether recording browsers use the WinInet per-connection API, or
	 * null to decide from the system's settings.
	 */
	public Boolean willUseWinInetExtensions()
	{
		return getOptionalBoolean("WinInetExtensions");
	}

	/**
	 * @return whether the embedded browser uses the WinInet per-connection API, or
	 * null to decide from the system's settings.
	 */
	public Boolean willUseWinInetExtensionsEmbedded()
	{
		return getOptionalBoolean("WinInetExtensionsEmbedded");
	}

	// ---- test cases and replay

	/**
	 * @return the threads that look for field assignments, or 0 to choose from the
	 * processors and the free memory.
	 */
	public int getAsmThreadCount()
	{
		return getInt("AsmThreadCount", 0);
	}

	/**
	 * @return true if the datasources of transactions are dropped when a test case is opened.
	 */
	public boolean isClearDatasourcesOnOpenEnabled()
	{
		return getBoolean("ClearDatasourcesOnOpen", false);
	}

	/**
	 * @return true if replays continue the datasets where the previous replay stopped.
	 */
	public boolean isRememberDatasetStateEnabled()
	{
		return getBoolean("RememberDatasetState", false);
	}

	/**
	 * @return the longest think time of a replay with limited think times.
	 */
	public Duration getReplayMaxThinkTime()
	{
		return getDuration("ReplayMaxThinkTime", 5000);
	}

	// ---- browsers

	/**
	 * @return the Firefox profile folder to use instead of the one found, or null.
	 */
	public String getMozillaPrefsLocation()
	{
		return getString("MozillaPrefsLocation", null);
	}

	/**
	 * @return the page real browsers show when they start.
	 */
	public File getRealBrowserStartPage()
	{
		String page = getString("RealBrowserStartPage", null);
		return page == null ? getUtilsFile("browser/start_page.html") : new File(page);
	}

	/**
	 * @return the Chrome (or Chromium) executable, on systems where Chrome is not found in its
	 * installation folders (Linux), or null to look for google-chrome and chromium.
	 */
	public String getChromeLocation()
	{
		return getString("ChromeLocation", null);
	}

	/**
	 * @return the chromedriver that starts Chrome for WebDriver, on systems whose utils ship
	 * none (Linux).
	 */
	public String getChromeDriverLocation()
	{
		return getString("ChromeDriverLocation", "/usr/bin/chromedriver");
	}

	/**
	 * @return the geckodriver that starts Firefox for WebDriver, or null to find it on the path.
	 */
	public String getGeckoDriverLocation()
	{
		return getString("GeckoDriverLocation", null);
	}

	/**
	 * @return how often the monitor of a real browser polls it.
	 */
	public Duration getRBBrowserMonitorPollInterval()
	{
		return getDuration("RBBrowserMonitorPollInterval", 1000);
	}

	// ---- reports and cloud engines

	/**
	 * @return the image shown in place of the product logo in reports, or null.
	 */
	public String getReportCustomLogoPath()
	{
		return getString("ReportCustomLogoPath", null);
	}

	public String getWebsiteURL()
	{
		return getString("WebsiteURL", "https://www.loadtool-vendor.example/");
	}

	public boolean getShow64bitAmazonImages()
	{
		return getBoolean("Show64bitAmazonImages", false);
	}

	// ---- ePortal account

	/**
	 * @return the ePortal account signed in to (its e-mail address as the user
	 * name; the password is not kept), or null if none is.
	 */
	public FixedIdentity getPortalCredentials()
	{
		String email = getString(PORTAL_ACCOUNT, null);
		return email == null ? null : new FixedIdentity(email, null, null, null);
	}

	/**
	 * Remembers the ePortal account signed in to, in the settings file. Only
	 * its user name (e-mail address) is kept.
	 */
	public void setPortalCredentials(FixedIdentity credentials)
	{
		_settings.setProperty(PORTAL_ACCOUNT, credentials.getUsername());
		_settings_file.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(_settings_file))
		{
			_settings.store(out, null);
		}
		catch (IOException e)
		{
			Debug.log.out("SystemProperties.setPortalCredentials() - unable to write " + _settings_file, e);
		}
	}

	// ---- reading settings

	private String getString(String name, String default_value)
	{
		String value = System.getProperty(name, _settings.getProperty(name));
		return value == null || value.trim().isEmpty() ? default_value : value.trim();
	}

	private boolean getBoolean(String name, boolean default_value)
	{
		Boolean value = getOptionalBoolean(name);
		return value == null ? default_value : value;
	}

	private Boolean getOptionalBoolean(String name)
	{
		String value = getString(name, null);
		return value == null ? null : Boolean.valueOf(value);
	}

	private int getInt(String name, int default_value)
	{
		String value = getString(name, null);
		if (value == null)
			return default_value;
		try
		{
			return Integer.parseInt(value);
		}
		catch (NumberFormatException e)
		{
			Debug.log.out("SystemProperties.getInt() - " + name + " is not a number: " + value);
			return default_value;
		}
	}

	/**
	 * Reads a duration given in milliseconds.
	 */
	private Duration getDuration(String name, int default_ms)
	{
		return Duration.millisecondsToDuration(getInt(name, default_ms));
	}

	private static final String PORTAL_ACCOUNT = "PortalAccount";

	private final File _settings_file;
	private final Properties _settings = new Properties();
	private Version _engine_version;
}
