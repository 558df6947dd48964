package com.aldelix.browser;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.ChromeBrowserInstance;
import com.dalvinia.realbrowsers.recording.RealBrowserRecorder;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.StringUtils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Represents Chrome browser.
 *
 */
public class Chrome extends Browser {
	/**
	 * New Chrome entries default to clearing cache and cookies, so getChromeConfigurationArgs adds
	 * --incognito to every launch unless a caller turns both off.
	 */
	public Chrome(String name, String version, File path) {
		super(name, version, path);
		this.setUseSystemSettings(true);
		this.setClearCache(true);
		this.setClearCookies(true);
	}

	/**
	 * Always true, so recording is kept going after the launched process exits.
	 */
	@Override
	public boolean getContinueRecordingAfterProcessExit() {
		return true;
	}

	/**
	 * Closes Google Chrome started for recording by terminating its processes.
	 * Uses different approaches for Windows and macOS.
	 * 
	 * @param graceful whether to close the browser gracefully (TRUE) or forcefully (FALSE)
	 */
	@Override
	public void close(boolean graceful) {
		// The base close runs first; the steps below then find recording Chrome processes by their
		// profile directory name, whatever process was registered.
		super.close(graceful);
		
		// For Chrome recording, we need to find and close the Chrome processes
		// regardless of what registerProcess() was tracking
		iSystem system = SystemFactory.getInstance().getSystem();
		
		if (system.isWindows()) {
			try {
				// Use PowerShell command to terminate Chrome processes with our user-data-dir
				// Put the entire command in one string to avoid escaping issues
				String command = "Get-WmiObject Win32_Process | Where-Object { $_.Name -eq 'chrome.exe' -and $_.CommandLine -like '*WebPerformance_Chrome_*' } | ForEach-Object { $_.Terminate() }";
				
				ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-Command", command);
				Process p = builder.start();
				
				// Wait for PowerShell to complete with timeout
				boolean finished = p.waitFor(10, TimeUnit.SECONDS);
				
				if (finished) {
					int exitCode = p.exitValue();
					if (exitCode == 0) {
						Debug.log.out("Chrome.close() - Successfully closed recording Chrome processes");
					} else {
						Debug.log.out("Chrome.close() - No recording Chrome processes found to close (exit code: " + exitCode + ")");
					}
				} else {
					Debug.log.out("Chrome.close() - PowerShell command timed out after 10 seconds, forcibly destroying process");
					p.destroyForcibly();
				}
				
			} catch (Exception e) {
				Debug.log.out("Chrome.close() - Failed to close Chrome processes with PowerShell", e);
			}
		} else if (system.isOSX()) {
			try {
				// On macOS, use pkill -f to match our user-data-dir against the full command line
				ProcessBuilder builder = new ProcessBuilder("pkill", "-f", "WebPerformance_Chrome_");
				Process p = builder.start();
				int exitCode = p.waitFor();
				
				if (exitCode == 0) {
					Debug.log.out("Chrome.close() - Successfully closed Chrome processes on macOS");
				} else {
					Debug.log.out("Chrome.close() - No Chrome processes found to close on macOS (exit code: " + exitCode + ")");
				}
			} catch (Exception e) {
				Debug.log.out("Chrome.close() - Failed to close Chrome processes with pkill on macOS", e);
			}
		}
	}

	/**
	 * Set up the Chrome extension by copying it, and the start page, into the workspace.
	 */
	static public void setupBrowserExtensions(String wpicore_source_location) throws IOException {
		// copy extension to the workspace
		String strDest = SystemProperties.getWorkspaceLocation() + "/browser/";
		File fDest = new File(strDest);

		String strSource = wpicore_source_location + "/browser";

		File fSource = new File(strSource);
		FileUtilities.copyDirectory(fSource, fDest);

		// Point the copied extension at the web recorder URL
		String strURL = RealBrowserRecorder.getInstance().getRecorderURL();
		// This runs after the copy, so the copied file is edited and the source keeps its
		// placeholder.
		injectUrlIntoExtensionSource(SystemProperties.getWorkspaceLocation() + "/browser/chrome/wprecorder.js", strURL);
		

		// copy the real browser start page to the workspace
		strDest = SystemProperties.getWorkspaceLocation() + "/" +
				SystemProperties.getInstance().getRealBrowserStartPage().getName();
		FileUtilities.copyFile(SystemProperties.getInstance().getRealBrowserStartPage(),
				new File(strDest));
		
		// Set only when every step succeeds. An IOException from any step leaves it false.
		SETUP_COMPLETE = true;
	}
	
	public static boolean SETUP_COMPLETE = false;

	static public String getBrowserExtensionLocation() {
		return SystemProperties.getWorkspaceLocation() + "/browser/chrome";
	}
	
	/**
	 * Checks if real browsers are supported.
	 * 
	 * @return true
	 */
	@Override
	public boolean isRealBrowsersSupported() {
		return true;
	}

	/**
	 * Determines if Chrome needs a software update for real browsers compatibility.
	 * 
	 * @return true if the installed version is incompatible with real browsers
	 */
	@Override
	public boolean needsSoftwareUpdate() {
		return !isRealBrowsersVersionCompatible();
	}

	/**
	 * Checks if the installed Chrome version is compatible with real browser recording.
	 * 
	 * @return true if the version is compatible
	 */
	public boolean isRealBrowsersVersionCompatible() {
		// Check if the installed version starts with any of the compatible versions
		for (String compatible_version : COMPATIBLE_VERSION_PREFIXES) {
			// This is a plain prefix match, so "38.0.2125.104" matches "38".
			if (this.getVersion().startsWith(compatible_version)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns a Chrome-specific browser instance for real browser recording.
	 * On macOS, uses the actual Chrome executable path rather than the .app bundle.
	 * 
	 * @param context the browser context
	 * @return a ChromeBrowserInstance for launching and monitoring Chrome
	 */
	@Override
	public BrowserInstance getBrowserInstance(BrowserContext context) {
		String path = this.getPath();
		
		// On macOS, we need to get the actual executable path from the .app bundle
		if (SystemFactory.getInstance().getSystem().isOSX()) {
			// The path we have points to "Google Chrome.app" directory
			// We need to append "/Contents/MacOS/Google Chrome" to get the executable
			path = path + "/Contents/MacOS/Google Chrome";
		}
		
		return ChromeBrowserInstance.createInstance(path, context);
	}
	
	/**
	 * Returns the browser type.
	 * 
	 * @return BrowserType.Chrome
	 */
	@Override
	public BrowserType getType() {
		return BrowserType.Chrome;
	}
	
	/**
	 * Does nothing for Chrome.
	 */
	@Override
	public void clearCache() {
	}

	/**
	 * Does nothing for Chrome.
	 */
	@Override
	public void clearCookies() {
	}

	/**
	 * Scans for Chrome version upgrades on the system.
	 * 
	 * @throws IOException if an I/O error occurs
	 */
	@Override
	public void scanForUpgrade() throws IOException {
		String version = determineVersion(new File(this.getPath()));
		if (version != null) {
			this.setVersion(version);
		}
	}

	@Override
	public boolean allowConfigureWhileRunning(boolean real_browser) {
		// Configuration is allowed while running only for non-real-browser use.
		return (!real_browser);
	}

	@Override
	protected List<String> getExecutionArguments(boolean include_executable, String url,
			BrowserLaunchContext blc) {
		List<String> args = new ArrayList<String>();
		
		iSystem system = SystemFactory.getInstance().getSystem();
		if (!system.isOSX()) {
			if (include_executable) {
				args.add(this.getPath());
			}

			// set Chrome's configuration
			args.addAll(getChromeConfigurationArgs());

			if (blc == BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW) {
				// The proxy is set only for the external recording window, with the proxy protocol
				// list joined by ';'.
				args.add("--proxy-server=" + StringUtils.writeWithSeparator(getProxySettings().getProxyProtocols(), ";"));
			}

			if (url != null) {
				args.add(url);
			}
		} else if (system.isOSX()) {
			if (!include_executable) {
				// macOS launches go through "open -a" with the app path, so the path cannot be
				// left out.
				throw new IllegalArgumentException("path required on Mac");
			}
			
			// On Mac, launch through "open"
			args.clear();

			args.add("open");
			// -W makes open wait until the app quits, so the started process lasts as long as
			// Chrome. -a names the app, and everything after --args is passed to Chrome.
			args.add("-W");
			args.add("-a");
			args.add(this.getPath());

			List<String> chrome_args = getChromeConfigurationArgs();
			// getChromeConfigurationArgs always returns at least --user-data-dir, so this branch
			// always runs.
			if (!chrome_args.isEmpty()) {
				args.add("--args");

				args.addAll(chrome_args);

				// Try to prevent the session restore bubble in Chrome
				args.add("--disable-restore-session-state");

				if (url != null) {
					args.add(url);
				}
			}
		}
		

		return args;
	}

	private List<String> getChromeConfigurationArgs() {
		List<String> args = new LinkedList<String>();

		// cache settings
		if (this.getClearCache() || this.getClearCookies()) {
			args.add("--incognito");
		}

		// Use a unique temporary profile for each launch
		String tempDir = new File(System.getProperty("java.io.tmpdir"), "WebPerformance_Chrome_" + System.currentTimeMillis()).getPath();
		args.add("--user-data-dir=" + tempDir);
		
		return args;
	}

	/**
	 * Finds installed Chrome browsers on the system.
	 * 
	 * @return list of found Chrome installations
	 */
	static public ArrayList<Browser> findInstallations() {
		iSystem system = SystemFactory.getInstance().getSystem();
		// Stays null when the system is neither Windows, Linux nor macOS, so callers get null
		// rather than an empty list.
		ArrayList<Browser> chromes = null;
		if (system.isWindows()) {
			chromes = findInstallationsWindows();
		} 

		if (system.isLinux()) {
			chromes = findInstallationsLinux();
		}

		if (system.isOSX()) {
			String[] browsers = {
				"Google Chrome.app",
			};
			chromes = findInstallationsOSX(browsers);
		}

		if (chromes != null && chromes.size() > 0) {
			// The usage count is bumped only when at least one installation was found.
			UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.HAS_SUPPORTED_RB_BROWSER);
		}

		return chromes;
	}
	
	/**
	 * Finds installed Chrome browsers on macOS.
	 * 
	 * @param strExeNames list of executable names to search for
	 * @return list of found browsers
	 */
	protected static ArrayList<Browser> findInstallationsOSX(String[] strExeNames){
		
		// Check primary locations
		ArrayList<String> vars = new ArrayList<String>();
		vars.add("/Applications/");
		
		String strUserDir = System.getenv("HOME");
		vars.add(strUserDir + "/Applications/");
		
		ArrayList<Browser> browser_list = new ArrayList<Browser>();
		
		if (strExeNames == null)
			return browser_list;
		
		if (strExeNames.length < 1)
			return browser_list;
		
		// Only the first name is searched for.
		String strExe = strExeNames[0];
		
		for (String dir : vars) {
			
			File browser_exe = new File(dir, strExe);
			if (!browser_exe.exists())
				continue;

			try {
				
				// Get the version from the Info.plist
				OSXVersionParser parserVersion = new OSXVersionParser();
				
				// The version comes from the bundle's Info.plist. If parsing fails, that location
				// is logged and skipped.
				parserVersion.parse(browser_exe.getCanonicalPath() + "/Contents/Info.plist");
				
				String version = parserVersion.getVersion();
				
				if (_debug_discovery)
					Debug.log.out("Found Safari installation (" + version + ") at " + browser_exe.getAbsolutePath());
				
				browser_list.add(new Chrome(Chrome.NAME, version, browser_exe));
				
			} catch (Exception e) {
				Debug.log.out("Chrome.findInstallations()", e);
			}
		}
		return browser_list;
	}

	/**
	 * Finds Chrome (or Chromium) on Linux: the executable the ChromeLocation setting names,
	 * else google-chrome or chromium where the packages put them. Its version is what it
	 * prints for --version.
	 * 
	 * @return list of found Chrome installations
	 */
	protected static ArrayList<Browser> findInstallationsLinux() {
		ArrayList<Browser> browser_list = new ArrayList<Browser>();
		String location = SystemProperties.getInstance().getChromeLocation();
		// When ChromeLocation is set, only that path is tried. The defaults are not checked even
		// if it isn't executable.
		String[] candidates = location != null ? new String[] {location}
		                                       : new String[] {"/usr/bin/google-chrome", "/usr/bin/chromium"};
		for (String candidate : candidates) {
			File chrome_exe = new File(candidate);
			if (!chrome_exe.canExecute())
				continue;
			String version_str = "unknown";
			try {
				// The version is the first whitespace-separated word of the --version output that
				// BrowserVersion.parse accepts. It stays "unknown" when no word parses or the
				// command fails.
				for (String word : SystemFactory.getInstance().getSystem().executeAndRead(candidate + " --version").trim().split("\\s+")) {
					if (BrowserVersion.parse(word) != null) {
						version_str = word;
						break;
					}
				}
			} catch (IOException e) {
				Debug.log.out("Chrome.findInstallationsLinux() - unable to read the version of " + candidate, e);
			}
			if (_debug_discovery)
				Debug.log.out("Chrome.findInstallationsLinux() - chrome " + version_str + " is " + chrome_exe);
			browser_list.add(new Chrome(Chrome.NAME, version_str, chrome_exe));
			// Stops at the first executable candidate, so the list holds at most one entry.
			break;
		}
		return browser_list;
	}

	/**
	 * Finds installed Chrome browsers on Windows.
	 * 
	 * @return list of found Chrome installations
	 */
	public static ArrayList<Browser> findInstallationsWindows() {		
		// check for other possible system environment variables 
		ArrayList<String> vars = new ArrayList<String>();
		vars.add("LOCALAPPDATA");
		vars.add("PROGRAMFILES");
		vars.add("PROGRAMFILES(X86)");
		ArrayList<Browser> browser_list = new ArrayList<Browser>();
		// Every location that exists is added, so per-user and system-wide installs give up to
		// three entries.
		for (String envVar : vars) {
			String path = System.getenv(envVar);
			if (path != null) {
				File google_chrome_exe = new File(path, "Google\\Chrome\\Application\\chrome.exe");
				if (google_chrome_exe.exists()) {							
					if (_debug_discovery) 
						Debug.log.out("Chrome.findInstallations() - chrome is in " + google_chrome_exe.getParentFile());			
					String version_str = determineVersion(google_chrome_exe);					
					if (version_str == null) {
						version_str = "unknown";
					}					
					browser_list.add(new Chrome(Chrome.NAME, version_str, google_chrome_exe));
				}
			}
		}
		
		return browser_list;
	}

	/**
	 * Determines the version of a Chrome executable from the highest
	 * version-named directory beside it.
	 * 
	 * @param google_chrome_exe the Chrome executable file
	 * @return the version string, or null if none was found
	 */
	private static String determineVersion(File google_chrome_exe) {
		// The version is read from version-named directories beside the executable, e.g.
		// Application/chrome.exe next to Application/<version>/. Entries that are not directories,
		// or whose names do not parse, are ignored.
		File[] files = google_chrome_exe.getParentFile().listFiles();
		BrowserVersion highest_version = null;
		if (files != null) {
			for (File file : files) {
				BrowserVersion this_version = BrowserVersion.parse(file.getName());
				if (file.isDirectory() && this_version != null) {
					if (highest_version == null) {
						highest_version = this_version;					
					} else if (this_version.atLeast(highest_version)) {
						highest_version = this_version;
					}
				}
			}
		}
		if (highest_version == null) {
			return null;
		} else {
			return highest_version.toString();
		}
		
	}

	/**
	 * Injects the recorder URL into the Chrome extension source file.
	 * 
	 * @param filename the path to the extension source file
	 * @param url the recorder URL to inject
	 * @throws IOException if an I/O error occurs
	 */
	public static void injectUrlIntoExtensionSource(String filename, String url) throws IOException {
		File file = new File(filename);
		String script = FileUtilities.loadTextFile(file);
		// Every occurrence of the placeholder is replaced. With no placeholder, the file is saved
		// back unchanged.
		script = script.replace("##RecorderURL##", url);
		FileUtilities.saveTextFile(file, script);
	}

	public static final String NAME = TextFactory.getText("Google_Chrome");
	/**
	 * Supported Chrome version prefixes for real browser recording.
	 */
	private static final String[] COMPATIBLE_VERSION_PREFIXES = {
		"36", "37", "38", "39", "40"
	};
	private static final long serialVersionUID = -8367640417209481942L;
}
