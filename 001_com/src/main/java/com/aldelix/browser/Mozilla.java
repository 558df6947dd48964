/*
 * Finds Firefox and older Mozilla-family browsers, reads and rewrites the proxy settings in a
 * profile's prefs.js, and launches, cleans up and closes these browsers. Discovery depends on the
 * platform. Windows reads registry keys for each MozillaInstallation entry, Linux and Solaris run
 * the executables and which, and macOS uses locate and the bundle's Info.plist. Each profile found
 * becomes a Mozilla, which is listed only if its readPreferenceFile succeeds. parsePreferenceFile
 * loads prefs.js into _prefs and readPreferenceFile turns the network values into the original and
 * current proxy settings. writePreferenceFile later copies _prefs back out with the proxy keys
 * replaced, so a profile must be parsed before settings are written.
 */
package com.aldelix.browser;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.OSXVersionParser;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.NameValuePairArray;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.MozillaIgnoreListProxyCalculator;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxBrowserInstance;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;
import com.dalvinia.windows.security.NSSCertificateStore;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

/**
 * Mozilla browser.
 */
public class Mozilla extends Browser {
    /**
     * Every launch starts with -no-remote, so the new Firefox is not handed to an instance that is
     * already running, and cache and cookie clearing are turned on. System proxy settings are on
     * by default only when browserVersionDefaultsToUseSystemSettings finds version 3.6.4 or later.
     */
    public Mozilla(String name, String version, String path) {
        super(name, version, path);
        ArrayList<String> args = new ArrayList<String>();
        args.add("-no-remote");
        setArgs(args);
        setUseSystemSettings(browserVersionDefaultsToUseSystemSettings());
        setClearCache(true);
        setClearCookies(true);
    }
    
    @Override
    public boolean isRealBrowsersSupported() {
        return true;
    }
    
    @Override
    public BrowserInstance getBrowserInstance(BrowserContext context) {
        // The executable path and the launch context are handed to FirefoxBrowserInstance, which
        // drives the real-browser session for this type.
        return new FirefoxBrowserInstance(getPath(), context);
    }

    @Override
    public BrowserType getType() {
        return BrowserType.Firefox;
    }

    /**
     * Gives true only when the version string can be parsed and is 3.6.4 or newer; a version that
     * cannot be parsed gives false. It sets the constructor default, and readPreferenceFile also
     * uses it for profiles that have no network.proxy.type entry.
     */
    private boolean browserVersionDefaultsToUseSystemSettings() {
        ExtractedVersion v = extractVersion(getVersion());
        return (v != null) && (v.atLeast(3, 6, 4));
    }

    /**
     * When system settings are in use, the base class applies them. Otherwise the proxy is set by
     * rewriting prefs.js in the profile, which needs _prefs to have been filled by an earlier
     * readPreferenceFile.
     */
    @Override
    public void setCurrentProxySettings(BrowserLaunchContext context) throws Exception {
        if (getUseSystemSettings()) {
            super.setCurrentProxySettings(context);
        } else {
            writePreferenceFile();
        }
    }

    @Override
    public boolean getContinueRecordingAfterProcessExit() {
        return true;
    }

    /**
     * Closes the recording process through the base class, then ends the remaining Firefox
     * processes with a platform command. Platforms other than Windows and macOS get only the base
     * close. Failures in the extra step are logged and never rethrown.
     */
    @Override
    public void close(boolean graceful) {
        // First, try to close our recording browser process if any
        super.close(graceful);
        
        // Find and close all Firefox processes that have our specific arguments
        final iSystem system = SystemFactory.getInstance().getSystem();
        if (system.isWindows()) {
            try {
                // Look for Firefox processes that have both -no-remote and -private arguments
                // This makes it less likely to close other Firefox instances that users might have running
                String psCommand = "Get-WmiObject Win32_Process | Where-Object { $_.Name -eq 'firefox.exe' -and $_.CommandLine -like '*-no-remote*' -and $_.CommandLine -like '*-private*' } | ForEach-Object { $_.Terminate() }";
                // PowerShell runs the WMI process query and calls Terminate on each match. Only
                // processes whose command line holds both flags added by the constructor and
                // getExecutionArguments are matched.
                ProcessBuilder builder = new ProcessBuilder("powershell.exe", "-Command", psCommand);
                
                Process p = builder.start();
                
                // Wait for process to complete with timeout to avoid hanging
                boolean finished = p.waitFor(10, TimeUnit.SECONDS);
                if (finished) {
                    // Exit code 0 is logged as success and any other code is logged as nothing to
                    // close; the command output is not read.
                    int exitCode = p.exitValue();
                    if (exitCode == 0) {
                        Debug.log.out("Mozilla.close() - Successfully closed recording Firefox processes");
                    } else {
                        Debug.log.out("Mozilla.close() - No recording Firefox processes found to close (exit code: " + exitCode + ")");
                    }
                } else {
                    Debug.log.out("Mozilla.close() - PowerShell command timed out after 10 seconds, forcibly destroying process");
                    p.destroyForcibly();
                }
            } catch (Exception e) {
                Debug.log.out("Mozilla.close() - Failed to close Firefox processes with PowerShell", e);
            }
        } else if (system.isOSX()) {
            try {
                // On macOS, use pkill to find Firefox processes
                // Note: pkill cannot easily check command line arguments here, so all Firefox processes are matched
                ProcessBuilder builder = new ProcessBuilder("pkill", "-f", "Firefox");
                Process p = builder.start();
                
                // Unlike the Windows branch, this wait has no timeout. pkill exits with 0 when at
                // least one process matched and with 1 when none did.
                int exitCode = p.waitFor();
                if (exitCode == 0) {
                    Debug.log.out("Mozilla.close() - Successfully closed Firefox processes on macOS");
                } else {
                    Debug.log.out("Mozilla.close() - No Firefox processes found to close on macOS (exit code: " + exitCode + ")");
                }
            } catch (Exception e) {
                Debug.log.out("Mozilla.close() - Failed to close Firefox processes with pkill on macOS", e);
            }
        }
    }

    /**
     * Re-reads prefs.js to capture the proxy state as it is now. If the file cannot be read and
     * _prefs is still null, this becomes an exception that names the prefs file.
     */
    @Override
    public void reinitializeOriginalProxySettings() throws Exception {
        if (!readPreferenceFile()) {
            throw new Exception("Could not determine proxy settings from preferences file " + _prefs_filename);
        }

        // The above readPreferenceFile may override our "use system settings" and so
        // on Firefox 3.6.4 and above, the read of the preference file indicates that
        // the proxy is "use system settings", therefore setting ORIGINAL proxy settings
        // to be USE SYSTEM SETTINGS. We need to override that by setting the current proxy
        // settings to whatever the browser is set to at the moment, then reinitialize and
        // the reinitialize call should grab the current proxy settings.
        setUseSystemSettings(_settings.getUseSystemSettings());
        if (_settings.getUseSystemSettings()) {
            // This just forces the reinitialize to call the super version, which
            // will pull the current system settings so we store the orignal proxy
            // settings to be USE SYSTEM SETTINGS.
            super.reinitializeOriginalProxySettings();
        }
    }

    /**
     * Adds -private after the base arguments, so every Windows and Unix launch opens a private
     * window. This flag and -no-remote are what close matches on Windows.
     */
    @Override
    protected List<String> getExecutionArguments(boolean include_executable, String url, BrowserLaunchContext blc) {
        final List<String> args = super.getExecutionArguments(include_executable, url, blc);
        args.add("-private");
        final iSystem system = SystemFactory.getInstance().getSystem();
        if (system.isOSX()) {
            // Standard on macs is to not have the executable in the path for 
            // standard application bundles. The URL must also be argument 0, so
            // rather than using "open", "-a", "Firefox", ... we use open, "-a", "/Application/Firefox.app", ...
            if (!include_executable) throw new IllegalArgumentException("path required on Mac");
            // On macOS the whole list is replaced, which drops -no-remote and -private, giving
            // open -W -a <bundle path> <url>. The -W flag makes open wait until the application
            // exits.
            args.clear();
            args.add("open");
            args.add("-W");
            args.add("-a");
            args.add(getPath());
            args.add(url);
        }
        return args;
    }

    /**
     * Clears this profile's cache folders under each Windows data location. The last four parts of
     * the profile path are re-rooted under LOCALAPPDATA, APPDATA and the older Local Settings
     * folder. Inside each result, the contents of the Cache, cache and cache2 folders are deleted.
     */
    @Override
    public void clearCache() {
        // Look for the profile's cache folders below each of the application data locations.
        //  Need to support:
        //   C:\Documents and Settings\<username>\Application Data\
        //   C:\Documents and Settings\<user>\Local Settings\Application Data
        final String local_appdata = System.getenv("LOCALAPPDATA");
        final String appdata = System.getenv("APPDATA");
        final String userprofile = System.getenv("USERPROFILE");
        File profile_template = new File(_profile_path);
        try {
            // If the profile path has fewer than three parent folders, a getParentFile here
            // returns null. The exception from the next call on it reaches the catch below before
            // anything is deleted.
            final File profile_template_up1 = profile_template.getParentFile();
            final File profile_template_up2 = profile_template_up1.getParentFile();
            final File profile_template_up3 = profile_template_up2.getParentFile();
            final String[] CACHE_LOCATIONS = new String[] {
                local_appdata,
                appdata,
                userprofile + "\\Local Settings\\Application Data\\"
            };
            for (String path: CACHE_LOCATIONS) {
                if (path == null || path.length() == 0) {
                    // Skip locations that are not set
                    continue;
                }
                path = path + "\\" + profile_template_up3.getName();
                path = path + "\\" + profile_template_up2.getName();
                path = path + "\\" + profile_template_up1.getName();
                path = path + "\\" + profile_template.getName();
                final String CACHE_LOCATION_NAMES[] = new String[] {
                    CACHE_DIRNAME1,
                    CACHE_DIRNAME2,
                    CACHE_DIRNAME3
                };
                for (final String cache_dir_name: CACHE_LOCATION_NAMES) {
                    // getCanonicalFile resolves any .. parts or links, so the name check below is
                    // made on the real folder that would be emptied.
                    File cache = new File(path, cache_dir_name).getCanonicalFile();
                    if (!cache.getName().equals(CACHE_DIRNAME1) && 
                        !cache.getName().equals(CACHE_DIRNAME2) && 
                        !cache.getName().equals(CACHE_DIRNAME3)) {
                        // This should never happen, this is a defensive check to make sure we can't start removing entire drives with root
                        continue;
                    }
                    // Only clear a cache that is at least 9 levels deep, as a guard against deleting shallow folders
                    int up_counter = 0;
                    File check = cache;
                    while (check != null) {
                        check = check.getParentFile();
                        ++up_counter;
                    }
                    if (up_counter >= 9 && cache.exists()) {
                        // Notice the Mozilla Cache can have very nested subdirectories for disk caches. 
                        FileUtilities.deleteDirectoryContents(cache);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception stops the remaining locations and folders and is only logged.
            Debug.log.out("Encountered something unexpected while trying to delete Firefox cache.", e);
        }
    }

    /**
     * Deletes each entry directly inside the profile folder whose name contains ookies, such as
     * cookies.sqlite. Subfolders are not searched.
     */
    @Override
    public void clearCookies() {
        try {
            final String separator = System.getProperty("file.separator"); //$NON-NLS-1$
            // If the profile folder is missing, listFiles returns null and reading its length
            // throws. The catch below logs this and no cookie is removed.
            File[] fileCookies = findCookieFiles(new File(_profile_path + separator), COOKIE_FILENAME_MATCH);
            for (int i = 0; i < fileCookies.length; i++) {
                File cookie = fileCookies[i];
                if (cookie.exists()) {
                    cookie.delete();
                }
            }
        } catch (Exception e) {
            Debug.log.out("Mozilla.clearCookies(): ", e);
        }
    }

    /**
     * Matching is a case-sensitive substring test on the name, so ookies matches both Cookies and
     * cookies. The result is null when dir is not a directory or cannot be listed.
     */
    public static File[] findCookieFiles(File dir, final String match) {
        return dir.listFiles(new FileFilter(){
            @Override
            public boolean accept(File pathname) {
                return pathname.getName().contains(match);
            }
        });
    }
    
    /**
     * Turns the parsed network.proxy values into BrowserProxySettings and stores them as both the
     * original and the current settings. It returns false only when _prefs is still null after
     * parsing, which happens when prefs.js could not be opened and no earlier read succeeded.
     */
    protected boolean readPreferenceFile() {        
        parsePreferenceFile();
        if (_prefs == null) {
            return false;
        } else {
            boolean use_proxy = false;
            
            // The proxy type is cast to Integer, so it must have been parsed as a bare number. 5,
            // or a missing entry on 3.6.4 and later, means use system settings. 1 or 2 marks the
            // proxy as in use, and any other value leaves use_proxy false.
            Integer use_proxy_value = (Integer)_prefs.getValue(PREFS_PROXY_TYPE);

            if (    (use_proxy_value == null && browserVersionDefaultsToUseSystemSettings()) || 
                    (use_proxy_value != null && use_proxy_value.intValue() == 5)) {
                // This returns before the manual, PAC and exception entries are read. Those prefs
                // then have no effect, and the ignore calculator keeps whatever it held before.
                final BrowserProxySettings settings = BrowserProxySettings.newUsingSystemSettings("Mozilla");
                setOriginalProxySettings(settings);
                setProxySettings(settings);
                return true;
            }

            if (use_proxy_value != null && (use_proxy_value.intValue() == 1 || use_proxy_value.intValue() == 2)) {
                if (_debug_discovery) {
                    Debug.log.out("  use_proxy = true");
                }
                use_proxy = true;
            }

            ArrayList<String> proxies = new ArrayList<String>();

            String http_proxy = (String)_prefs.getValue(PREFS_PROXY_HTTP);
            if (http_proxy != null) {
                // Each entry takes the form protocol=host:port. For example, network.proxy.http
                // proxyhost with http_port 3128 gives http=proxyhost:3128, and writePreferenceFile
                // splits this format back on = and :.
                http_proxy = "http=" + http_proxy + ":" + _prefs.getValue(PREFS_PROXY_HTTP_PORT);
                if (_debug_discovery && use_proxy) {
                    Debug.log.out("  HTTP proxy: " + http_proxy);
                }
                // Entries are collected even when use_proxy is false, so the settings keep the
                // hosts while marking the proxy off. Only the debug output depends on use_proxy.
                proxies.add(http_proxy);
            }

            String ssl_proxy = (String)_prefs.getValue(PREFS_PROXY_SSL);
            if (ssl_proxy != null) {
                ssl_proxy = "https=" + ssl_proxy + ":" + _prefs.getValue(PREFS_PROXY_SSL_PORT);
                if (_debug_discovery && use_proxy) {
                    Debug.log.out("  SSL proxy: " + ssl_proxy);
                }
                proxies.add(ssl_proxy);
            }

            String socks_proxy_address = (String)_prefs.getValue(PREFS_PROXY_SOCKS);
            if (socks_proxy_address != null) {
                socks_proxy_address = "socks=" + socks_proxy_address + ":" + _prefs.getValue(PREFS_PROXY_SOCKS_PORT);
                if (_debug_discovery && use_proxy) {
                    Debug.log.out("  Socks proxy: " + socks_proxy_address);
                }
                proxies.add(socks_proxy_address);
            }

            ArrayList<String> proxy_exceptions = new ArrayList<String>();
            String proxy_exception_list = (String)_prefs.getValue(PREFS_PROXY_EXCEPTIONS);
            if (proxy_exception_list != null) {
                final StringTokenizer tokenizer = new StringTokenizer(proxy_exception_list, ", ");
                while (tokenizer.hasMoreTokens()) {
                    String addr = tokenizer.nextToken();
                    proxy_exceptions.add(addr);
                }
            }

            final String proxy_autoconfig_url = (String)_prefs.getValue(PREFS_PROXY_AUTOCONFIG);
            // A non-empty PAC URL takes precedence over the manual proxy list, which is then
            // passed as null. Auto proxy is marked on only when the type is 2 or absent, so with
            // type 1 the URL is stored but not used.
            if (proxy_autoconfig_url != null && proxy_autoconfig_url.length() > 0) {
                final BrowserProxySettings settings = new BrowserProxySettings(use_proxy, null, proxy_exceptions, false, false, "Mozilla");
                settings.setAutoProxy(proxy_autoconfig_url);
                settings.setUseAutoProxy(use_proxy_value == null || use_proxy_value.intValue() == 2);
                setOriginalProxySettings(settings);
                setProxySettings(settings);
            } else {
                final BrowserProxySettings settings = new BrowserProxySettings(use_proxy, proxies, proxy_exceptions, false, false, "Mozilla");
                setOriginalProxySettings(settings);
                setProxySettings(settings);
            }
            
            // The ignore calculator follows the no_proxies_on list and is cleared when the list is
            // empty, so none from an earlier read is kept.
            if (proxy_exceptions.size() > 0) {
                setProxyIgnoreCalculator(new MozillaIgnoreListProxyCalculator(proxy_exceptions));
            } else {
                setProxyIgnoreCalculator(null);
            }
            
            return true;
        }
    }

    /**
     * Rewrites prefs.js from _prefs with the proxy entries replaced by the current settings. In
     * choosing the type, later checks win: system settings give 5, auto proxy 2, manual proxy 1
     * and none 0. For example, useProxy and useAutoProxy both set give 2.
     */
    private void writePreferenceFile() {
        Integer use_proxy = 0;
        if (_settings.useProxy()) {
            use_proxy = 1;
        }
        if (_settings.useAutoProxy()) {
            use_proxy = 2;
        }
        if (_settings.getUseSystemSettings()) {
            use_proxy = 5;
        }
        String exceptions = null;
        if (_settings.getProxyExceptions() != null) {
            Iterator exception_list = _settings.getProxyExceptions().iterator();
            while (exception_list.hasNext()) {
                if (exceptions == null) {
                    exceptions = "";
                } else {
                    exceptions += ", ";
                }
                exceptions += exception_list.next();
            }
        }
        String host = null;
        Integer port = null;
        
        String ssl_host = null;
        Integer ssl_port = null;
        
        final ArrayList listProtocols = _settings.getProxyProtocols();
        if (listProtocols != null) {
            Iterator protocol_list = listProtocols.iterator();
            while (protocol_list.hasNext()) {
                String s = (String) protocol_list.next();
                // Each entry must have the form protocol=host:port, so http=proxyhost:3128 splits
                // into http, proxyhost and 3128. An entry with fewer parts throws
                // NoSuchElementException and a non-numeric port throws NumberFormatException;
                // neither is caught in this method.
                StringTokenizer tokenizer = new StringTokenizer(s, "=:");
                tokenizer.nextToken(); // skip the protocol
                String hostname = tokenizer.nextToken();
                String port_string = tokenizer.nextToken();
                
                // Only http and https entries are used, and a later entry for the same protocol
                // overrides an earlier one. Socks entries are read here but not written back.
                if (s.startsWith("http=")) {
                    host = hostname;
                    port = new Integer(port_string);
                } else if (s.startsWith("https=")) {
                    ssl_host = hostname;
                    ssl_port = new Integer(port_string);
                }
            }
        }

        PrintWriter writer = null;
        try {
            // The file is overwritten in place. If it cannot be opened for writing, the method
            // returns quietly and the profile keeps its old contents.
            final String filename = _profile_path + System.getProperties().getProperty("file.separator") + _prefs_filename;
            writer = new PrintWriter(new FileOutputStream(filename));
            if (_debug_browser_launch) {
                Debug.log.out("Mozilla.writePreferenceFile(): " + filename);
            }
            // Every held entry is copied except the nine managed proxy keys, which are written
            // fresh after the loop so each appears at most once. Raw lines stored under
            // NullPlaceHolder keys are printed unchanged.
            for (final Enumeration keys = _prefs.keys(); keys.hasMoreElements(); ) {
                Object key = keys.nextElement();
                Object value = _prefs.getValue(key);
                if (key instanceof NullPlaceHolder) {
                    writer.println(value);
                } else if (!(key.equals(PREFS_PROXY_TYPE) ||
                        key.equals(PREFS_PROXY_EXCEPTIONS) ||
                        key.equals(PREFS_PROXY_HTTP) ||
                        key.equals(PREFS_PROXY_SSL) ||
                        key.equals(PREFS_PROXY_HTTP_PORT) ||
                        key.equals(PREFS_PROXY_SSL_PORT) ||
                        key.equals(PREFS_PROXY_SOCKS) ||
                        key.equals(PREFS_PROXY_SOCKS_PORT) ||
                        key.equals(PREFS_PROXY_AUTOCONFIG))) {
                    writePref(writer, key, value);
                }                
            }
            if (host != null) {
                writePref(writer, PREFS_PROXY_HTTP, host);
                writePref(writer, PREFS_PROXY_HTTP_PORT, port);            
            }
            if (ssl_host != null) {
                writePref(writer, PREFS_PROXY_SSL, ssl_host);
                writePref(writer, PREFS_PROXY_SSL_PORT, ssl_port);            
            }              
            if (exceptions != null) {
                writePref(writer, PREFS_PROXY_EXCEPTIONS, exceptions);
            }
            // A PAC URL is written whenever the settings hold one, even when the type chosen above
            // is not 2.
            if (_settings.getAutoProxy() != null) {
                writePref(writer, PREFS_PROXY_AUTOCONFIG, _settings.getAutoProxy());
            }
            // The type is written last and is always written, as a bare number.
            writePref(writer, PREFS_PROXY_TYPE, use_proxy);
        } catch (FileNotFoundException e) {
            return;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Writes one line in the user_pref form. A String value is quoted, so the name
     * network.proxy.http with the value proxyhost becomes user_pref("network.proxy.http",
     * "proxyhost");. An Integer such as 3128, or a Boolean, is printed without quotes.
     */
    private void writePref(PrintWriter writer, Object name, Object value) {
        writer.print("user_pref(\"");
        writer.print(name);
        writer.print("\", ");
        if (value instanceof String) {
            writer.print("\"");
            writer.print(value);
            writer.print("\"");
        } else {
            writer.print(value);
        }
        writer.print(");\n");
    }

    /**
     * Loads prefs.js into a fresh _prefs. Lines that do not start with user, and user lines whose
     * name does not start with network, are kept word for word under a new NullPlaceHolder key.
     * Network prefs are stored by name with a String, Integer or Boolean value.
     */
    private void parsePreferenceFile() {
        LineNumberReader reader = null;
        final String prefs_filename = _profile_path + System.getProperties().getProperty("file.separator") + _prefs_filename;
        if (_debug_browser_launch) {
            Debug.log.out("Mozilla.parsePreferenceFile(): " + prefs_filename);
        }
        try {
            reader = new LineNumberReader(new FileReader(new File(prefs_filename)));
            _prefs = new NameValuePairArray();
            String line;
            while ((line = reader.readLine()) != null) {
                try {
                    if (!line.startsWith("user")) {
                        _prefs.put(new NullPlaceHolder(), line);
                    } else {
                        // Splitting on parentheses turns user_pref("network.proxy.type", 1); into
                        // the tokens user_pref, "network.proxy.type", 1 and ;, so the second token
                        // holds both the name and the value.
                        StringTokenizer line_parser = new StringTokenizer(line, "()");
                        if (!line_parser.hasMoreTokens()) {
                            _prefs.put(new NullPlaceHolder(), "");
                        } else {
                            line_parser.nextToken(); // discard user_pref
                            if (line_parser.hasMoreTokens()) {
                                String params = line_parser.nextToken();
                                int comma = params.indexOf(",");
                                String name = null;
                                if (comma >= 0) {
                                    name = params.substring(0, comma);
                                    // A name that starts with a quote loses its first and last
                                    // character, leaving network.proxy.type.
                                    if (name.charAt(0) == '"') {
                                        name = name.substring(1, name.length() - 1);
                                    }
                                }
                                if (name != null && name.startsWith("network")) {
                                    // comma + 2 skips the comma and the one character after it,
                                    // which is expected to be a space. For "network.proxy.http",
                                    // "proxyhost" the value text is "proxyhost" with its quotes,
                                    // and the next step strips them.
                                    String value_string = params.substring(comma + 2);
                                    Object value = "?";
                                    if (value_string.charAt(0) == '"') {
                                        // String value
                                        value = value_string.substring(1, value_string.length() - 1);
                                    } else {
                                        // Integer value?
                                        try {
                                            // A number becomes an Integer. Anything else goes to
                                            // Boolean.valueOf, which does not throw and gives true
                                            // only for the text true in any letter case, so false
                                            // or an unknown word is stored as Boolean false.
                                            value = new Integer(value_string);
                                        } catch (NumberFormatException e) {
                                            // Boolean value?
                                            try {
                                                value = Boolean.valueOf(value_string);
                                            } catch (Exception e1) {
                                                Debug.log.out("Mozilla.readPreferenceFile() - unknown data type: " + name + "=" + value_string);
                                            }
                                        }
                                    }
                                    _prefs.put(name, value);
                                } else {
                                    _prefs.put(new NullPlaceHolder(), line);
                                }
                            } else {
                                _prefs.put(new NullPlaceHolder(), line);
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed line, such as a network pref with an empty value that makes
                    // charAt throw, is logged and left out of _prefs, and parsing continues with
                    // the next line.
                    Debug.log.out("Mozilla.parsePreferenceFile() - unable to parse preferences line: " + line, e);
                }
            }
        } catch (IOException e) {
            // If the file cannot be opened, _prefs is not replaced, so readPreferenceFile sees
            // whatever an earlier read left, or null.
            Debug.log.out("Mozilla.parsePreferenceFile() - unable to read prefs (" + prefs_filename + ")", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) { /* do nothing */ }
            }
        }
    }

    /**
     * Must be set before reading, writing or clearing, since all of them build their paths from
     * it.
     */
    public void setProfilePath(String profile_path) {
        _profile_path = profile_path;
    }
    
    public void setPrefsFilename(String prefs_filename) {
        _prefs_filename = prefs_filename;
    }

    /**
     * Folder of the profile that holds the prefs file and the cookie files; clearCache also
     * derives its cache locations from it. It is null until setProfilePath is called.
     */
    protected String _profile_path;
    protected String _prefs_filename;
    /**
     * Parsed content of prefs.js: network prefs by name and every other line under NullPlaceHolder
     * keys. It stays null until a parse manages to open the file.
     */
    protected NameValuePairArray _prefs = null;
    
    private static final long serialVersionUID = 8477540084573803310l;

    /**
     * Picks the discovery routine for the current OS. Any other OS gives null rather than an empty
     * list, and the Unix and macOS routines may also return null when they find nothing.
     */
    public static ArrayList<Browser> findInstallations() {
        final iSystem system = SystemFactory.getInstance().getSystem();
        if (system.isWindows()) {
            return findInstallationsWindows();
        } else if (system.isLinux() || system.isSolaris()) {
            return findInstallationsUnix();
        } else if (system.isOSX()) {
            return findInstallationsOSX();
        }
        return null;
    }

    /**
     * Lets each installation type add its browsers to one shared list. A type whose registry walk
     * ends in NoSuchElementException simply adds nothing more, while an IOException is logged only
     * in discovery debug mode.
     */
    public static ArrayList<Browser> findInstallationsWindows() {
        final ArrayList<Browser> list = new ArrayList<Browser>(5);
        for (MozillaInstallation installation: MOZILLA_INSTALLATION_TYPES) {
            try {
                installation.discoverWindowsInstallations(list);
            } catch (NoSuchElementException e) {
                // simply don't add to the list
            } catch (IOException ie) {
                if (_debug_discovery) Debug.log.out("Mozilla.findInstallationsWindows() - error searching for " + installation._name, ie);
            }
        }
        
        // The registry may contain several entries for the same installation - remove duplicate paths.
        final Set<String> nub_paths = new HashSet<String>();
        // Keeps the first Browser for each executable path and removes later ones. The order of
        // MOZILLA_INSTALLATION_TYPES and of the registry roots therefore decides which entry
        // survives.
        for (Iterator<Browser> i = list.iterator(); i.hasNext(); ) {
        	final String path = i.next().getPath();
        	if (nub_paths.contains(path)) {
        		i.remove();
        	} else {
		        nub_paths.add(path);
        	}
        }
        
        return list;
    }

    /**
     * Walks the profiles under ~/.mozilla for each installation type and asks the matching
     * executable for its version with -v and its location with which. Each profile whose prefs.js
     * reads becomes a listed Mozilla. The first valid browser becomes the system default unless a
     * later one has a smaller version string by String.compareTo.
     */
    public static ArrayList findInstallationsUnix() {
        ArrayList list = null;
        Browser system_browser = null;
        
        for (int browser_index = 0; browser_index < MOZILLA_INSTALLATION_TYPES.length; ++browser_index) {
            // The profiles folder is the same for every type; only the layout flag passed to
            // findProfileFoldersInFolder differs.
            final File profiles_dir = new File(System.getProperty("user.home"), MOZILLA_PROFILE_BASE_UNIX);
            for (File profile_dir: findProfileFoldersInFolder(profiles_dir, MOZILLA_INSTALLATION_TYPES[browser_index]._profile_struct)) {
        
                String browser_name = MOZILLA_INSTALLATION_TYPES[browser_index]._name;
                final String profile_path = profile_dir.getAbsolutePath();
    
                final iSystem system = SystemFactory.getInstance().getSystem();
                String version = null;
                try {
                    // Index 0 is the Mozilla entry of MOZILLA_INSTALLATION_TYPES; every other
                    // index parses the version output in the Netscape form.
                    if (browser_index == 0) { // Mozilla
                        String result = system.executeAndRead(MOZILLA_EXECUTABLE_UNIX[browser_index] + " -v");
                        final StringTokenizer lines = new StringTokenizer(result, "\n\r");
                        while (lines.hasMoreTokens()) {
                            String line = lines.nextToken();
                            // Example: Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.7.12) is cut
                            // on parentheses to its inner part. The fifth semicolon field of that
                            // part, rv:1.7.12, gives 1.7.12 after the colon.
                            if (line.startsWith("Mozilla/")) {
                                final StringTokenizer version_details = new StringTokenizer(line, "()\n\r");
                                version_details.nextToken();
                                final String params = version_details.nextToken();
                                final StringTokenizer params_details = new StringTokenizer(params, ";");
                                params_details.nextToken();
                                params_details.nextToken();
                                params_details.nextToken();
                                params_details.nextToken();
                                final String version_string = params_details.nextToken();
                                final int version_index = version_string.indexOf(':');
                                version = version_string.substring(version_index + 1);
                            } else if (line.startsWith("Mozilla ")) {
                                final StringTokenizer version_details = new StringTokenizer(line, " ,\n\r");
                                version_details.nextToken();
                                version = version_details.nextToken();
                            }
                        }
                    } else { // Netscape
                        String result = system.executeAndRead(MOZILLA_EXECUTABLE_UNIX[browser_index] + " -v");
                        StringTokenizer lines = new StringTokenizer(result, "\n\r");
                        while (lines.hasMoreTokens()) {
                            String line = lines.nextToken();
                            // The ninth token of the line, split on commas and spaces, is read as
                            // name/version, and both the browser name and the version come from
                            // it. A shorter line throws NoSuchElementException, which the
                            // RuntimeException catch below logs.
                            if (line.startsWith("Mozilla")) {
                                StringTokenizer version_details = new StringTokenizer(line, ", ");
                                version_details.nextToken();
                                version_details.nextToken();
                                version_details.nextToken();
                                version_details.nextToken();
                                version_details.nextToken();
                                version_details.nextToken();
                                version_details.nextToken();
                                version_details.nextToken();
                                final String params = version_details.nextToken();
                                final StringTokenizer params_details = new StringTokenizer(params, "/");
                                browser_name = params_details.nextToken();
                                version = params_details.nextToken();
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                } catch (IOException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                }
    
                // path...
                String path = null;
                try {
                    // The first token of which's output is used as the path. Empty output throws
                    // NoSuchElementException, caught below, and path stays null.
                    String result = system.executeAndRead("which " + MOZILLA_EXECUTABLE_UNIX[browser_index]);
                    StringTokenizer tokenizer = new StringTokenizer(result, " \n\r");
                    path = tokenizer.nextToken();
                } catch (RuntimeException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                } catch (IOException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                }
                if (version != null && path != null) {
                    // Prepend browser name with profile name to make it clear which browser we are talking about
                    browser_name = browser_name + " (" + profile_dir.getParentFile().getName() + ")";
                    Mozilla mozilla = new Mozilla(browser_name, version, path);
                    mozilla.setProfilePath(profile_path);
                    mozilla.setPrefsFilename(MOZ_PREFS_FILENAME);
                    if (_debug_discovery) {
                        Debug.log.out("Found Mozilla installation (" + version + ") at " + path);
                        Debug.log.out("  profile path is " + profile_path);
                    }
                    // Only profiles whose prefs.js can be read are listed, and this read also
                    // records each profile's proxy settings.
                    boolean valid = mozilla.readPreferenceFile();
                    if (valid) {
                        if (list == null) {
                            list = new ArrayList();
                        }
                        list.add(mozilla);
                        if (system_browser == null) {
                            system_browser = mozilla;
                        } else {
                            // compareTo compares the version strings character by character. For
                            // 1.7.12 against 1.8 the result is negative, so 1.7.12 stays the
                            // default, and equal versions keep the earlier browser.
                            if (system_browser.getVersion().compareTo(mozilla.getVersion()) > 0) {
                                // keep the lowest version as the system default
                                system_browser = mozilla;
                            }
                        }
                    } else if (_debug_discovery) {
                        Debug.log.out("  ...invalid :(");
                    }
                }
            }
        }    
        // At most one browser from this scan is marked as the default, and none is marked when the
        // list stays null.
        if (system_browser != null) {
            system_browser.setSystemDefault(true);
            if (_debug_discovery) {
                Debug.log.out("Mozilla.findInstallationsUnix() - setting the system default browser: " + system_browser.toString());
            }
        }
        return list;
    }
    
    /**
     * Looks for Firefox.app, Mozilla.app and Netscape.app with locate and reads each version from
     * the bundle's Contents/Info.plist. It adds a Mozilla for each valid profile under the Firefox
     * profiles folder. Any exception that escapes the loop ends the scan, and what was found so
     * far is returned.
     */
    private static ArrayList findInstallationsOSX() {
        ArrayList list = null;

        try {
            final iSystem system = SystemFactory.getInstance().getSystem();
            String path = null;
            for (int browser_index = 0; browser_index < MOZILLA_EXECUTABLE_OSX.length; ++browser_index) {
                try {
                    // Only the first line of locate's output is taken as the bundle path.
                    final String result = system.executeAndRead("locate " + MOZILLA_EXECUTABLE_OSX[browser_index]);
                    final LineNumberReader read = new LineNumberReader(new StringReader(result));
                    String strLine = read.readLine();
                    if (strLine != null) {
                        // Simply take the first - it doesn't matter because we only care about the Contents/Info.plist file for now.
                       path = strLine;
                    }
                } catch (RuntimeException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                } catch (IOException e) {
                    Debug.log.out("Mozilla.findInstallationsUnix() - ", e);
                }
                
                final OSXVersionParser parserVersion= new OSXVersionParser();
                parserVersion.parse(path + MOZILLA_OSX_INFO);
                // Firefox.app maps to the Firefox entry, Mozilla.app and Netscape.app to the first two entries
                final MozillaInstallation installation = MOZILLA_INSTALLATION_TYPES[browser_index == 0 ? 2 : browser_index - 1];
                String browser_name = installation._name;
                final String version = parserVersion.getVersion();
                
                // All three bundles look for profiles in the same Firefox profiles folder,
                // filtered by the layout flag of the chosen installation type.
                final File profiles_dir = new File(System.getProperty("user.home"), MOZILLA_PROFILE_BASE_OSX);
                for (File profile_dir: findProfileFoldersInFolder(profiles_dir, installation._profile_struct)) {
                    String profile_path = profile_dir.getAbsolutePath();
                    if (version != null && path != null) {
                        Mozilla mozilla = new Mozilla(browser_name, version, path);
                        mozilla.setProfilePath(profile_path);
                        mozilla.setPrefsFilename(MOZ_PREFS_FILENAME);
                        if (_debug_discovery) {
                            Debug.log.out("Found Mozilla installation (" + version + ") at " + path);
                            Debug.log.out("  profile path is " + profiles_dir);
                        }
                        boolean valid = mozilla.readPreferenceFile();
                        if (valid) {
                            if (list == null) {
                                list = new ArrayList();
                            }
                            list.add(mozilla);
                        } else if (_debug_discovery) {
                            Debug.log.out("  ...invalid :(");
                        }
                    }
                }
            }
        } catch (Exception e) {
            Debug.log.out("Mozilla.findInstallationsUnix() - failed to read configuration.", e);
        }
        return list;
    }

    /**
     * Collects each Path= value from profiles.ini in the given folder and keeps only those that
     * name an existing directory. All other lines, section headers included, are ignored. A read
     * error is logged and the paths found so far are returned.
     */
    static Collection<File> findProfilesFromINI(final File profile_base_dir) {
        final Collection<File> profile_dirs = new ArrayList<File>();
        final File ini_file = new File(profile_base_dir, "profiles.ini");
        if (ini_file.exists()) {
            try {
                LineNumberReader reader = new LineNumberReader(new FileReader(ini_file));
                String line = reader.readLine();
                while (line != null) {
                    String prefix = "Path=";
                    if (line.startsWith(prefix)) {
                        String path = line.substring(prefix.length());
                        final File profile = new File(path);
                        if (profile.exists() && profile.isDirectory()) {
                            profile_dirs.add(profile);
                        }
                    }
                    line = reader.readLine();
                }
            } catch (Exception e) {
                Debug.log.out("Mozilla.findProfilesFromINI()", e);
            }
        }
        return profile_dirs;
    }

    /**
     * Scans two levels below the base folder. With the .slt layout, every entry in a subfolder
     * whose name ends in .slt is returned, e.g. Profiles/default/ab12.slt. Otherwise each
     * subfolder holding prefs.js is returned once, e.g. Profiles/abc.default. A missing or
     * non-directory base gives an empty list, never null.
     */
    static Collection<File> findProfileFoldersInFolder(final File profile_base_dir, final boolean mozilla_profile_struct) {
        if (profile_base_dir.exists() && profile_base_dir.isDirectory()) {
            final Collection<File> profile_dirs = new ArrayList<File>();
            File[] dirs = profile_base_dir.listFiles();
            // listFiles returns null on an I/O error even for a folder that exists, so that case
            // also gives an empty list.
            if (dirs == null) return profile_dirs;
            for (File dir: dirs) {
                if (dir.isDirectory()) {
                    File[] files = dir.listFiles();
                    if (files != null) {
                        for (File profile: files) {
                            if (mozilla_profile_struct) {
                                if (profile.getName().endsWith(".slt")) {
                                    profile_dirs.add(profile);
                                }
                            } else {
                                if (profile.getName().equals(MOZ_PREFS_FILENAME)) {
                                    profile_dirs.add(dir);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            return profile_dirs;
        }
        return new ArrayList<File>();
    }

    @Override
    public SystemCertificateStore getRootCertificateStore() throws IOException {
        // On Windows the root store is the NSS store kept in this profile folder; other systems
        // get null.
        if (SystemFactory.getInstance().getSystem().isWindows()) {
            return new NSSCertificateStore(new File(_profile_path));
        } else {
            return null;
        }
    }

    @Override
    public boolean allowConfigureWhileRunning(boolean real_browser) {
        // Firefox may not write its profile state (prefs.js) immediately on shutdown, so it must be closed first.
        return false;
    }

    /**
     * Turns on verbose discovery logging; the value is read once from the Browser.discovery debug
     * property.
     */
    public static boolean _debug_discovery = DebugProperties.getDebugState("Browser.discovery");
    private static final String MOZILLA_PROFILE_BASE_UNIX = ".mozilla";
    private static final String MOZILLA_PROFILE_BASE_OSX = "Library/Application Support/Firefox/Profiles";
    /**
     * findInstallationsUnix runs index 0, mozilla, and index 1, netscape; these line up with the
     * first two installation types.
     */
    private static final String[] MOZILLA_EXECUTABLE_UNIX = 
        new String[] {"mozilla", "netscape"};
    private static final String[] MOZILLA_EXECUTABLE_OSX = 
        new String[] {"Firefox.app", "Mozilla.app", "Netscape.app"};
    /**
     * Each entry gives the display name, the registry key whose subkeys are versions, whether
     * profiles use the .slt layout, and the profile folder under APPDATA. Index 0 is treated as
     * Mozilla on Unix, and the macOS bundle mapping uses indices 0 to 2, so these entries must not
     * move.
     */
    private static final MozillaInstallation[] MOZILLA_INSTALLATION_TYPES = 
        new MozillaInstallation[] {
            new MozillaInstallation("Mozilla", "SOFTWARE\\mozilla.org\\Mozilla", true, "Mozilla\\Profiles"),
            new MozillaInstallation("Netscape", "SOFTWARE\\Netscape\\Netscape 6", true, "Mozilla\\Profiles"),
            // The next values in the array are Firefox installations with some combination of 32/64 bit - note the order sensitivity.
            new MozillaInstallation("Firefox", "SOFTWARE\\Mozilla\\Mozilla Firefox", false, "Mozilla\\Firefox\\Profiles"),
            new MozillaInstallation("Firefox", "SOFTWARE\\Mozilla\\Firefox", false, "Mozilla\\Firefox\\Profiles"),
            new MozillaInstallation("Firefox Developer Edition", "SOFTWARE\\Mozilla\\Firefox Developer Edition", false, "Mozilla\\Firefox\\Profiles"),
            // Extended Support Release
            new MozillaInstallation("Firefox ESR", "SOFTWARE\\Mozilla\\Mozilla Firefox ESR", false, "Mozilla\\Firefox\\Profiles"),
            // Maybe a bit goofy but the Nightly releases are called Minefield for historical reasons
            new MozillaInstallation("Minefield", "SOFTWARE\\Mozilla\\Minefield", false, "Mozilla\\Firefox\\Profiles")
        };
    private static final String MOZILLA_OSX_INFO = "/Contents/Info.plist"; 
    /**
     * The only folder names clearCache may empty; the canonical name of each candidate folder is
     * checked against these three.
     */
    private static final String CACHE_DIRNAME1 = "Cache";
    private static final String CACHE_DIRNAME2 = "cache";
    private static final String CACHE_DIRNAME3 = "cache2";
    /**
     * findCookieFiles matches this as a substring anywhere in a file name.
     */
    private static final String COOKIE_FILENAME_MATCH = "ookies";
    /**
     * Name of the preferences file; outside the .slt layout, findProfileFoldersInFolder also uses
     * it to recognise a profile folder.
     */
    public final static String MOZ_PREFS_FILENAME = "prefs.js";    
    /**
     * The preference keys that readPreferenceFile and writePreferenceFile manage. All are
     * network.* names, the only ones parsePreferenceFile stores as typed values.
     */
    private static final String PREFS_PROXY_HTTP = "network.proxy.http";
    private static final String PREFS_PROXY_HTTP_PORT = "network.proxy.http_port";
    private static final String PREFS_PROXY_SSL = "network.proxy.ssl";
    private static final String PREFS_PROXY_SSL_PORT = "network.proxy.ssl_port";
    private static final String PREFS_PROXY_TYPE = "network.proxy.type";
    private static final String PREFS_PROXY_SOCKS = "network.proxy.socks";
    private static final String PREFS_PROXY_SOCKS_PORT = "network.proxy.socks_port";
    private static final String PREFS_PROXY_EXCEPTIONS = "network.proxy.no_proxies_on";
    private static final String PREFS_PROXY_AUTOCONFIG = "network.proxy.autoconfig_url";

    /**
     * Describes one registry location and one profile layout to search on Windows; the Unix and
     * macOS scans also use its name and layout flag.
     */
    static class MozillaInstallation {
        MozillaInstallation(final String name, final String winreg, final boolean profile, final String win_prof_base) {
            _name = name;
            _windows_registry_root = winreg;
            _profile_struct = profile;
            _windows_profile_base = win_prof_base;
        }
        
        /**
         * Walks HKEY_LOCAL_MACHINE and then the current user hive. Each subkey of the
         * installation's registry key is taken as a version, and its Main subkey must hold a
         * PathToExe value naming an existing file. A missing installation key is skipped, and an
         * IOException while reading one version is logged before the next version is tried.
         */
        public void discoverWindowsInstallations(final Collection<Browser> browsers) throws IOException {
            final ArrayList<Integer> modes = new ArrayList<Integer>(); // 256=WOW64_64KEY  512=WOW64_32KEY
            // An XPSystem searches both registry views, 32-bit first; other systems search once
            // with the default view.
            if (SystemFactory.getInstance().getSystem() instanceof XPSystem) {
                modes.add(512);
                modes.add(256);
            } else {
                modes.add(0);
            }
            for (final RegistryKey registry_root: new RegistryKey[] {RegistryRoot.HKEY_LOCAL_MACHINE, RegistryRoot.openRegistryCurrentUser(131072)}) {
                for (int mode: modes) {
                    RegistryKey root;
                    try {
                        // 8 = enumerate sub keys
                        root = registry_root.openSubKey(_windows_registry_root, 8 | mode);
                    } catch (final NoSuchElementException e) {
                        continue;
                    }
                    try {
                        final String[] versions = root.getAvailableSubKeys();
                        for (String version: versions) {
                            try {
                                // 1 = query value
                                RegistryKey subkey = root.openSubKey(version + "\\Main", 1 | mode);
                                String browser_path;
                                try {
                                    browser_path = subkey.resolveStringValue("PathToExe");
                                } catch (NoSuchElementException nsee) {
                                    browser_path = null;
                                } finally {
                                    subkey.close();
                                }
                                if (browser_path != null && (new File(browser_path)).exists()) {
                                    String arch = "";
                                    // Only mode 256 adds a suffix to the name, giving for example
                                    // Firefox (64-bit).
                                    if (mode == 256) {
                                        arch = " (64-bit)";
                                    }
                                    discoverWindowsInstallations(browsers, browser_path, version, arch);
                                }
                            } catch (final IOException ie) {
                                Debug.log.out("Mozilla.findInstallationsWindows() - error reading key " + _windows_registry_root + '\\' + version + "\\Main", ie);
                            }
                        }
                    } finally {
                        root.close();
                    }
                }
            }
        }
        
        /**
         * Uses APPDATA when it is set and otherwise user.home plus Application Data, then joins
         * the type's profile base, giving for example ...\Roaming\Mozilla\Firefox\Profiles.
         */
        private File getWindowsProfilePath() {
            String appdata = System.getenv("APPDATA");
            if (appdata == null) {
                appdata = System.getProperty("user.home") + File.separatorChar + "Application Data";
            }
            return new File(appdata, _windows_profile_base);            
        }
        
        /**
         * Parent of the profiles folder, e.g. ...\Mozilla\Firefox, which is where profiles.ini is
         * looked for.
         */
        private File getWindowsFirefoxDataPath() {
            return getWindowsProfilePath().getParentFile();
        }
        
        /**
         * Makes one Mozilla for each profile found in the profiles folder or listed in
         * profiles.ini; all of them share the executable path and version.
         */
        private void discoverWindowsInstallations(final Collection<Browser> browsers, final String browser_path, final String version, final String arch) {
            final Collection<File> profile_folders = findProfileFoldersInFolder(getWindowsProfilePath(), _profile_struct);
            // We also check the main Firefox folder now to see if a profiles.ini file exists
            profile_folders.addAll(findProfilesFromINI(getWindowsFirefoxDataPath()));
            for (File profile: profile_folders) {
                String browser_name = _name;
                if (_profile_struct) {
                    // Prepend browser name with profile name to make it clear which browser we are talking about
                    browser_name = browser_name + " (" + profile.getParentFile().getName() + ")";                
                }
                String profile_path = profile.getAbsolutePath();
                // A configured prefs location overrides the discovered profile path.
                if (SystemProperties.getInstance().getMozillaPrefsLocation() != null) {
                    profile_path = SystemProperties.getInstance().getMozillaPrefsLocation();
                }
                if (_debug_discovery) {
                    Debug.log.out("Found Mozilla installation (" + version + ") at " + browser_path);
                    Debug.log.out("  profile path is " + profile_path);
                }
                Mozilla mozilla = new Mozilla(browser_name + arch, version, browser_path);
                mozilla.setProfilePath(profile_path);
                mozilla.setPrefsFilename(MOZ_PREFS_FILENAME);
                boolean valid = false;
                // Throwable is caught so one unreadable profile does not stop the others; such a
                // profile counts as invalid.
                try {
                    valid = mozilla.readPreferenceFile();
                } catch (Throwable e) {
                    Debug.log.out("WARNING: Mozilla.findInstallationsWindows() - unable to read Mozilla " +
                            "preferences file located at: " + profile_path);
                }
                if (valid) { 
                    browsers.add(mozilla);                    
                } else {
                    if (_debug_discovery) {
                        Debug.log.out("  ...invalid :(");
                    }
                }
            }
        }

        /**
         * Registry key, under each hive, whose subkeys name the installed versions.
         */
        private final String _windows_registry_root;
        /**
         * True for the .slt layout of Mozilla and Netscape. It selects the matching rule in
         * findProfileFoldersInFolder and makes the profile name part of the browser name.
         */
        public final boolean _profile_struct;
        public final String _name;
        /**
         * Profile folder path relative to the Windows application-data folder.
         */
        private final String _windows_profile_base;
    }
}
