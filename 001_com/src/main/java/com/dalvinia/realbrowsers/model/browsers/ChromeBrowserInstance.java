/*
 * Creates Chrome browser instances driven through Selenium's ChromeDriver, either locally or,
 * outside interactive replay, from a remote pool read once from chrome-servers.txt. createDriver
 * picks the chromedriver executable for the OS and starts a driver service on a free port. It then
 * hands that service ChromeOptions from createDesiredCapabilities. The context's profile folder
 * holds the driver log and Chrome's debug log, which captureLogs later collects.
 */
package com.dalvinia.realbrowsers.model.browsers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.util.Debug;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.realbrowsers.model.browsers.monitor.BrowserInstanceCloseMonitor;
import com.dalvinia.realbrowsers.model.browsers.monitor.WebdriverGetTitleMonitor;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseLog;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplayLogType;
import com.dalvinia.realbrowsers.model.testcase.replay.LogCapturedFromFile;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeDriverService;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * Represents an individual instance of the Chrome web browser.
 */
public class ChromeBrowserInstance extends BrowserInstance
{
  /**
   * Returns a pooled instance only when the replay mode is not INTERACTIVE and the pool file was
   * found and read; otherwise a new local instance keeps the path and context.
   */
  public static BrowserInstance createInstance(String path,
                                               BrowserContext context)
  {
    if(!context.getReplayMode().equals(ReplayMode.INTERACTIVE) &&
       PREPARED_INSTANCE_POOL != null)
    {
      return PREPARED_INSTANCE_POOL.createInstance();
    }
    else
    {
      return new ChromeBrowserInstance(path, context);
    }
  }

  private ChromeBrowserInstance(String path, BrowserContext context)
  {
    setPath(path);
    _context = context;
  }

  private BrowserContext _context;

  /**
   * Returns null when the context has no profile folder, in which case createDriver sets no log
   * file and captureLogs skips the driver log.
   */
  private File getDriverLogLocation()
  {
    return _context.getUserProfileLocation() == null
           ? null
           : new File(_context.getUserProfileLocation(),
                      "chromedriver.log");
  }

  protected WebDriver createDriver()
  {
    // it is generally safe to call this setProperty() call over and over again
    System.setProperty("webdriver.chrome.driver", getPath());

    File driver_location = null;
    iSystem system = SystemFactory.getInstance().getSystem();
    if(system.isWindows())
    {
      driver_location = SystemProperties.getUtilsFile("webdriver/chromedriver.exe");
    }
    else if(system.isOSX())
    {
      driver_location = SystemProperties.getUtilsFile("webdriver/chromedriver");
    }
    else
    {
      driver_location = new File(SystemProperties.getInstance().getChromeDriverLocation());
    }

    // usingAnyFreePort gives each driver service an unused local port, so several drivers can run
    // at once.
    ChromeDriverService.Builder builder = (ChromeDriverService.Builder) new ChromeDriverService.Builder()
            .usingDriverExecutable(driver_location)
            .usingAnyFreePort();

    File log_file = getDriverLogLocation();
    if(log_file != null)
    {
      builder = builder.withLogFile(log_file);
    }

    ChromeDriverService service = builder.build();

    DriverServiceIPv6Fixer.fixForIPv6Localhost(service);

    // Local drivers always pass false, so the context's profile folder is used instead of
    // incognito mode.
    return new ChromeDriver(service,
                            createDesiredCapabilities(false, getPath(), _context));
  }

  /**
   * With run_in_separate_user_account true the incognito flags are added and context is never read
   * for the profile, which lets loadPool pass null. With false the context must be non-null, since
   * its profile location is read directly. The binary is set only for a non-null path.
   */
  private static ChromeOptions createDesiredCapabilities(boolean run_in_separate_user_account,
                                                               String chrome_path,
                                                               BrowserContext context)
  {
    ChromeOptions options = new ChromeOptions();

    if(chrome_path != null)
    {
      options.setBinary(chrome_path);
    }

    options.addArguments("--test-type");

    if(run_in_separate_user_account)
    {
      options.addArguments("-incognito");
      options.addArguments("--user-data-dir=");
    }
    else
    {
      if(context.getUserProfileLocation() != null)
      {
        options.addArguments("--user-data-dir=" + context.getUserProfileLocation().getAbsolutePath());
      }
    }

    if(context != null && context.getRecordingExtensionPath() != null)
    {
      options.addArguments("--load-extension=" + context.getRecordingExtensionPath());
    }

    // Adds --window-size=1280,1024, built from the two default constants.
    options.addArguments(INITIAL_WINDOW_SIZE_ARGUMENT);
    options.setExperimentalOption("prefs",
                                  getPreferenceFileSettings(context));

    return options;
  }

  /**
   * Returns an empty map when there is no context or downloads folder; otherwise nests a download
   * map that turns off the download prompt and points the default directory at the folder's
   * absolute path.
   */
  private static Map<String, Object> getPreferenceFileSettings(
          BrowserContext context)
  {
    Map<String, Object> preferences = new HashMap<String, Object>();

    if(context != null && context.getDownloadsFolder() != null)
    {
      Map<String, Object> download_prefs = new HashMap<String, Object>();
      preferences.put("download", download_prefs);

      download_prefs.put("prompt_for_download", false);

      String path = context.getDownloadsFolder().getAbsolutePath();
      download_prefs.put("default_directory", path);
    }

    return preferences;
  }

  /**
   * Returns null when the file is missing or unreadable, so createInstance falls back to local
   * instances. The file's lines go to the pool with incognito options that have no binary path or
   * context.
   */
  private static RemoteBrowserInstancePool loadPool(File file)
  {
    if(!file.exists())
    {
      return null;
    }

    try
    {
      List<String> lines = FileUtilities.readTextLines(file);
      return new RemoteBrowserInstancePool(lines,
                                           createDesiredCapabilities(true, null, null),
                                           false);
    }
    catch(IOException ex)
    {
      Debug.log.out("ChromeBrowserInstance.loadPool - error reading instance file:", ex);
      return null; // if we can't read the list, go ahead and start locally
    }
  }

  protected String getName()
  {
    return "Chrome";
  }

  /**
   * Collects up to two logs: the chromedriver log from getDriverLogLocation and chrome_debug.log
   * in the browser context's profile folder. Each is added only if its file exists.
   */
  public List<BrowserTestcaseLog> captureLogs(
          SteppedTestcaseExecutionContext context)
  {
    List<BrowserTestcaseLog> logs = new ArrayList<BrowserTestcaseLog>();

    File log_file = getDriverLogLocation();
    if(log_file != null && log_file.exists())
    {
      logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.WebDriver,
                                       log_file));
    }

    File profile_folder = context.getBrowserContext().getUserProfileLocation();
    if(profile_folder != null && profile_folder.exists())
    {
      File log = new File(profile_folder,
                          "chrome_debug.log");
      if(log.exists())
      {
        logs.add(new LogCapturedFromFile(BrowserTestcaseReplayLogType.Browser,
                                         log));
      }
    }

    return logs;
  }

  /**
   * Creates the title-based monitor on first call and returns the same one afterwards.
   */
  public BrowserInstanceCloseMonitor getCloseMonitor()
  {
    if(_monitor == null)
    {
      _monitor = new WebdriverGetTitleMonitor(this);
    }
    return _monitor;
  }

  private BrowserInstanceCloseMonitor _monitor = null;

  public static final int DEFAULT_WIDTH = 1280;
  public static final int DEFAULT_HEIGHT = 1024;
  public static final String INITIAL_WINDOW_SIZE_ARGUMENT = "--window-size=" +
                                                            DEFAULT_WIDTH +
                                                            "," +
                                                            DEFAULT_HEIGHT;
  /**
   * Loaded once during class initialization from a path relative to the working directory; null
   * means no pool is used.
   */
  private static final RemoteBrowserInstancePool PREPARED_INSTANCE_POOL = loadPool(
          new File("chrome-servers.txt"));
}
