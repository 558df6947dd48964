/*
 * Abstract base for a configured browser. It stores the browser's identity, launch arguments,
 * flags and two proxy settings objects: the current one and one read from the operating system. It
 * launches the browser as an external process and queues each process so that close can end it
 * later; that queue is transient and is rebuilt after deserialization. Static helpers search the
 * machine for installed browsers and merge the results by name. Proxy settings are read and
 * written through Windows- or OSX-specific helpers, and only when the system-settings flag is on.
 */
package com.aldelix.browser;

import com.aldelix.net.StreamUtils;
import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.net.http.proxy.iProxyIgnoreCalculator;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.ProcessKillerTarget;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class Browser implements Serializable
{
    /**
     * Current proxy settings. setCurrentProxySettings dereferences them without a null check, so a
     * value must be assigned before that call or it throws NullPointerException.
     */
    protected BrowserProxySettings _settings;
    /**
     * Settings read from the operating system by reinitializeOriginalProxySettings. Outside the
     * Windows system-settings path, loadSettingsForRecorder hands out a getClone() of this object,
     * or null if it was never set.
     */
    protected BrowserProxySettings _settingsOriginal;

    /**
     * Does nothing unless system settings are in use, and nothing on systems that are neither
     * Windows nor OSX. In those cases the previous original settings stay in place.
     */
    public void reinitializeOriginalProxySettings() throws Exception
    {
        if (getUseSystemSettings())
        {
            final iSystem system = SystemFactory.getInstance().getSystem();
            if (system.isWindows ())
            {
                // On Windows the settings are stored before preferences are attached. If
                // loadOverwritableUserPreferences throws, the new settings are already stored,
                // only without preferences.
                final BrowserProxySettings settings = WindowsProxySettings.readOriginalWindowsSystemwideProxySettings();
                setOriginalProxySettings (settings);
                settings.setBrowserUserPreferences(loadOverwritableUserPreferences());
            }

            else if (system.isOSX())
            {
                // On OSX preferences are attached before storing, so a failing preference load
                // leaves the previous original settings untouched.
                BrowserProxySettings proxy = OSXProxySettings.getOSXSystemProxySettings();
                proxy.setBrowserUserPreferences(loadOverwritableUserPreferences());
                setOriginalProxySettings(proxy);
            }
        }
    }

    protected Browser(String name, String version, String path)
    {
        _name = name;
        _version = version;
        _path = path;
        
        // Both constructors must create the launched-process queue; otherwise displayURL and close
        // would hit a null queue.
        initializeTransientFields();
    }
    
    protected Browser(String name, String version, File path)
    {
        _name = name;
        _version = version;
        
        try
        {
            // The canonical form resolves relative segments and links, so equivalent paths compare
            // alike. If resolution throws IOException, the absolute path is used instead.
            _path = path.getCanonicalPath();
        }
        
        catch (IOException ex)
        {
            Debug.log.out("Browser<init> - unable to resolve canonical file path:", ex);
            _path = path.getAbsolutePath();
        }

        initializeTransientFields();
    }

    public String getName()
    {
        return _name;
    }
    
    public String getVersion()
    {
        return _version;
    }
    
    public boolean isRecordingSupported()
    {
        return true;
    }
    
    public boolean isRealBrowsersSupported() { return false; }
    
    private String _name, _version, _path;

    /**
     * Immutable major/minor/patch triple produced by extractVersion.
     */
    public static final class ExtractedVersion
    {
        public ExtractedVersion(long maj, long min, long pat)
        {
            _major = maj;
            _minor = min;
            _patch = pat;
        }

        /**
         * Returns true if the major.minor.patch version is at or above the
         * specified major.minor.patch version. Returns false otherwise.
         */
        public boolean atLeast(long maj, long min, long pat)
        {
            // Compares field by field, and a later field is consulted only when earlier ones are
            // equal. For example, 10.2.0 against (10, 1, 5) returns true at the minor step, while
            // against (10, 2, 1) it reaches the patch check and returns false because 0 < 1.
            if (_major > maj)
            {
                return true;
            }
            
            else if (_major < maj)
            {
                return false;
            }
            
            if (_minor > min)
            {
                return true;
            }
            
            else if (_minor < min)
            {
                return false;
            }
            
            return _patch >= pat;
        }

        public final long _major;
        public final long _minor;
        public final long _patch;
    }

    /**
     * Attempt to extract a version, in the form of "major.minor.patch"
     * or "major.minor" from a string. Returns null if unable to find the data. 
     */
    public static ExtractedVersion extractVersion(String version_string)
    {
        // The three-part pattern is tried first so that a full version wins over its two-part
        // prefix. find() matches anywhere in the text: "Firefox 45.0.2esr" yields 45.0.2, and
        // "build 49.0 beta" yields 49.0.0. Both patterns are compiled on every call.
        final Matcher matcher3 = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)").matcher(version_string);
        final Matcher matcher2 = Pattern.compile("(\\d+)\\.(\\d+)").matcher(version_string);

        try
        {
            if (matcher3.find())
            {
                return new ExtractedVersion(Long.parseLong(matcher3.group(1)),
                        Long.parseLong(matcher3.group(2)),
                        Long.parseLong(matcher3.group(3)));
            }

            else if (matcher2.find())
            {
                return new ExtractedVersion(Long.parseLong(matcher2.group(1)),
                        Long.parseLong(matcher2.group(2)),
                        0);
            }
        }

        catch (IllegalStateException ise)
        {
            return null;
        }

        catch (IndexOutOfBoundsException oob)
        {
            return null;
        }

        catch (NumberFormatException nfe)
        {
            return null;
        }

        // No match
        return null;
    }

    public String getDescription()
    {
        // Used for display; unlike toString it omits the path and proxy settings.
        return (_name + " (" + _version + ")");
    }
    
    public String getPath()
    {
        return _path;
    }
    
    public void setPath(String path)
    {
        _path = path;
    }
    
    /**
     * Stores the caller's list itself, so later changes to that list affect future launches. Null
     * is accepted because getExecutionArguments checks for it.
     */
    public void setArgs(ArrayList<String> args) { _args = args; }
    
    public void setName(String name)
    {
        _name = name;
    }
    
    public boolean isSystemDefault()
    {
        return _is_system_default;
    }
    
    public void setSystemDefault(boolean is_system_default)
    {
        _is_system_default = is_system_default;
    }
    
    /**
     * Whether or not this Browser uses the system-wide proxy settings.
     */
    public boolean getUseSystemSettings() { return _use_system_settings; }
    
    /**
     * Whether or not this Browser uses the system-wide proxy settings.
     */
    public void setUseSystemSettings(boolean b) { _use_system_settings = b; }
    
    /**
     * Whether recording should continue if the browser process exits.
     */
    public boolean getContinueRecordingAfterProcessExit() { return _continue_recording_after_process_exit; }

    /**
     * Whether recording should continue if the browser process exits.
     */
    public void setContinueRecordingAfterProcessExit(boolean b) { _continue_recording_after_process_exit = b; }

    public boolean isAutoDiscovered()
    {
        return _auto_discovered;
    }
    
    public void setAutoDiscovered(boolean auto_discovered)
    {
        _auto_discovered = auto_discovered;
    }
    
    public void setVersion(String version)
    {
        _version = version;
    }
    
    public boolean getClearCache()
    {
        return _clearCache;
    }
    
    public void setClearCache(boolean b)
    {
        _clearCache = b;
    }
    
    public boolean getClearCookies()
    {
        return _clearCookies;
    }
    
    public void setClearCookies(boolean b)
    {
        _clearCookies = b;
    }
    
    public void setIsDefault(boolean b)
    {
        _isDefault = b;
    }
    
    public boolean getIsDefault()
    {
        return _isDefault;
    }
    
    /**
     * Whether this instance is the default when used with WebDriver.
     */
    public void setIsWebDriverDefault(boolean b)
    {
        _isWebDriverDefault = b;
    }
    
    /**
     * Whether this instance is the default when used with WebDriver.
     */
    public boolean getIsWebDriverDefault()
    {
        return _isWebDriverDefault;
    }

    public BrowserProxySettings getProxySettings()
    {
        return _settings;
    }

    public void setProxySettings(BrowserProxySettings settings)
    {
        _settings = settings;
    }

    public BrowserProxySettings getOriginalProxySettings()
    {
        return _settingsOriginal;
    }

    public void setOriginalProxySettings(BrowserProxySettings settings)
    {
        _settingsOriginal = settings;
    }

    @Override
    public String toString()
    {
        // Proxy settings text, when present, is appended directly after the closing parenthesis
        // with no separator.
        String s = _name + " " + _version + "  (" + _path + ")";
        
        if (_settings == null)
        {
            return s;
        }
        
        else
        {
            s += _settings.toString();
            return s;
        }
    }

    public SystemCertificateStore getRootCertificateStore() throws IOException
    {
        // Callers must handle null, which is returned whenever the browser does not use
        // system-wide settings.
        if (!getUseSystemSettings())
        {
            return null;
        }

        return SystemFactory.getInstance().getSystem().getRootCertificateStore(true);
    }

    @Override
    public boolean equals(Object o)
    {
        if ((o instanceof Browser) == false)
        {
            return false;
        }

        // Equality looks only at the name, so instances of different subclasses with the same name
        // compare equal. mergeBrowsers matches entries by name in the same way.
        return getName().equals(((Browser) o).getName());
    }
    
    @Override
    public int hashCode()
    {
        // Mixes the name's hash with the runtime class's hash.
        return (getName().hashCode() ^ getClass().hashCode());
    }
    
    /**
     * Launches a new instance of this Browser for the given URL and keeps
     * track of the process so that it can be closed later.
     */
    public Process displayURL(String url, BrowserLaunchContext blc) throws IOException
    {
        final Process instance = launchNewBrowser(url, blc);
        // Both output streams are drained asynchronously so that the child does not stall once its
        // pipe buffers fill.
        StreamUtils.asyncTransfer(instance.getInputStream(), System.out, 128, false);
        OutputStream error_target = System.err;
        final boolean debug_launch = _debug_browser_launch;
        if (debug_launch)
        {
            // With launch debugging on, stderr is captured in memory instead of going to
            // System.err. The log line below shows whatever has been captured by the time it runs.
            error_target = new ByteArrayOutputStream(512);
        }
        StreamUtils.asyncTransfer(instance.getErrorStream(), error_target, 128, false);
        if (debug_launch)
        {
            Debug.log.out("Browser Launch Output: " + error_target.toString());
        }
        // Queued so that close can later end this process. The queue is concurrent, so launches
        // and closes may come from different threads.
        _launched_browsers.offer(instance);
        
        return instance;
    }
    
    /**
     * Provide the instruction to launch a new instance of this Browser. This
     * method is designed to allow subclasses to intercept and customize this
     * behaviour if desired.
     * 
     * @param url The URL to display, if any, to be passed to the browser.
     * @return The process for the newly spawned Browser.
     */
    protected Process launchNewBrowser(String url, BrowserLaunchContext blc) throws IOException
    {
        return launchExternalProcess(this, url, blc);
    }
    
    /**
     * On Windows, the browser is started through the system's native process
     * creation; elsewhere the executable and its arguments are run directly.
     */
    static Process launchExternalProcess(Browser b, String url, BrowserLaunchContext blc) throws IOException
    {
        Process instance;
        final iSystem system = SystemFactory.getInstance().getSystem();
        // On Windows the executable is passed separately from its arguments, so the argument list
        // is built without it. Elsewhere ProcessBuilder expects the executable as the first
        // element, so it is included.
        if (system instanceof WindowsSystem)
        {
            final List<String> arguments = b.getExecutionArguments(false, url, blc);
            final File exe = new File(b.getPath());

            // This line prints on every Windows launch, independent of the debug flag checked
            // below.
            System.out.println("DEBUG Browser.launchExternalProcess: Launching browser \"" + exe + "\" with arguments:" + arguments);

            if (_debug_browser_launch)
            {
                Debug.log.out("Launching browser \"" + exe + "\" with arguments:" + arguments);
            }

            instance = ((WindowsSystem) system).createProcess(exe, arguments, false, 0, null, null, null);
        }

        else
        {
            final List<String> arguments = b.getExecutionArguments(true, url, blc);
            if (_debug_browser_launch)
            {
                Debug.log.out("Browser Launch Command: " + arguments);
            }

            final ProcessBuilder builder = new ProcessBuilder(arguments);
            instance = builder.start();
        }

        return instance;
    }

    /**
     * Builds the list in a fixed order: executable if requested, then configured arguments, then
     * the URL. For example, path "/usr/bin/firefox", args ["-private"] and a URL u give
     * ["/usr/bin/firefox", "-private", u].
     */
    protected List<String> getExecutionArguments(boolean include_executable, String url, BrowserLaunchContext blc)
    {
        final List<String> args = new ArrayList<String>();
        if (include_executable)
        {
            args.add(getPath());
        }

        if (_args != null)
        {
            args.addAll(_args);
        }

        if (url != null)
        {
            args.add(url);
        }

        return args;
    }
    
    public BrowserInstance getBrowserInstance(BrowserContext context)
    {
        // The default implementation refuses. Subclasses that support real-browser instances must
        // override this together with isRealBrowsersSupported.
        throw new IllegalArgumentException("Cannot get real browser instance for browser class: " + getClass().getSimpleName());
    }
    
    public BrowserType getType()
    {
        // Null unless a subclass supplies a type.
        return null;
    }
    
    public abstract void clearCache();
    public abstract void clearCookies();


    /**
     * For each item in 'add', determine if it is present in 'existing', using only
     * the name of the item. If it is present there, but the items are not the same
     * object, and "replace_existing" is true, then replace the item in 'existing' with
     * the item in 'add'. If it is not present at all, then add it to 'existing'.
     *
     * It is important that both collections make sense to compare - i.e. all
     * entries in both collections are Browsers, only Browsers are being added, etc.
     *
     * @return Whether the 'existing' collection itself was changed in any way.
     */
    public static boolean mergeBrowsers(Collection<Browser> existing, Collection<Browser> add, boolean replace_existing)
    {
        // Becomes true when existing.add reports a change. A removal alone is not counted, but
        // every removal is followed by an add.
        boolean changed = false;

        add_loop:
        for (final Browser adding : add)
        {
            // Skip Browser objects with a non-existant path
            if (adding.getPath() != null && ! new File(adding.getPath()).exists())
            {
                Debug.log.out("Refusing to auto-detect Browser with non-existant path: " + adding.getPath());
                continue;
            }

            final Iterator<Browser> existing_browsers = existing.iterator();
            // The scan continues after a replacement, so every same-named entry in existing is
            // removed before the new one is added once.
            while (existing_browsers.hasNext())
            {
                final Browser b = existing_browsers.next();
                if (b.getName().equals(adding.getName()))
                {
                    // On replacement the old entry's default, clear-cache and clear-cookies flags
                    // are copied onto the incoming browser, which mutates the caller's object. For
                    // example, an existing "Chrome" with clear-cache on is swapped for the new
                    // "Chrome" instance, which then has clear-cache on.
                    if (replace_existing && b != adding)
                    {
                        existing_browsers.remove();
                        adding.setIsDefault(b.getIsDefault());
                        adding.setClearCache(b.getClearCache());
                        adding.setClearCookies(b.getClearCookies());
                        // Now add the new one below.
                    }

                    else
                    {
                        // Without replacement, or when it is the same object, the existing entry
                        // wins and the incoming one is dropped.
                        continue add_loop;
                    }
                }
            }

            changed |= existing.add(adding);
        }

        return changed;
    }

    public static List<Browser> findInstalledBrowsers()
    {
        // Each family is searched in its own try block, so one failing detector does not stop the
        // rest. Because merges use replace_existing false, the first browser found under a name
        // wins, in the order Safari, Mozilla, Chrome, PhantomJS, other.
        final List<Browser> newBrowsers = new ArrayList<Browser>();

        try
        {
            final ArrayList list = Safari.findInstallations();
            if (list != null && list.size () > 0)
            {
                mergeBrowsers(newBrowsers, list, false);
            }
        }

        catch (Exception e)
        {
            Debug.log.out("Autodetection failed (while looking for Safari browser)", e);
        }

        try
        {
            final ArrayList list = Mozilla.findInstallations();
            if (list != null && list.size () > 0)
            {
                mergeBrowsers(newBrowsers, list, false);
            }
        }

        catch (Exception e)
        {
            Debug.log.out("Autodetection failed (while looking for Mozilla-like browsers)", e);
        }

        try
        {
            final ArrayList list = Chrome.findInstallations();
            if (list != null && list.size () > 0)
            {
                mergeBrowsers(newBrowsers, list, false);
            }
        }

        catch (Exception e)
        {
            Debug.log.out("Autodetection failed (while looking for Chrome)", e);
        }

        try
        {
            final ArrayList list = PhantomJS.findInstallations();
            if (list != null && list.size () > 0)
            {
                mergeBrowsers(newBrowsers, list, false);
            }
        }

        catch (Exception e)
        {
            Debug.log.out("Autodetection failed (while looking for PhantomJS)", e);
        }

        try
        {
            // No size check is needed here: when this method returns normally, its list holds at
            // least the two NoBrowser entries.
            final ArrayList list = findOtherBrowserInstallations();
            if (list != null)
            {
                mergeBrowsers(newBrowsers, list, false);
            }
        }

        catch (Exception e)
        {
            Debug.log.out("Autodetection failed (while looking for browsers in the \"other\" category)", e);
        }

        if (_debug_discovery)
        {
            // Each detected browser is listed through its toString, one per line.
            final StringBuilder builder = new StringBuilder(1024);
            builder.append("--[Detected Browser Configuration Summary]--");
            builder.append(Utils.EOL);
            for (Iterator<Browser> i = newBrowsers.iterator(); i.hasNext();)
            {
                builder.append(i.next());
                builder.append(Utils.EOL);
            }
            builder.append("--[End Browser Configuration Summary]--");
            Debug.log.out(builder.toString());
        }

        return newBrowsers;
    }

    public static ArrayList<Browser> findOtherBrowserInstallations()
    {
        final ArrayList<Browser> result = new ArrayList<Browser>();

        // Safari Windows
        final String programfiles = System.getenv("PROGRAMFILES");
        // On systems without these variables both are null and the Safari checks are skipped.
        final String programfilesx86 = System.getenv("PROGRAMFILES(X86)");
            
        try
        {
            if (programfiles != null)
            {
                final File safari_exe = new File(programfiles, "Safari/Safari.exe");
                if (safari_exe.exists())
                {
                    try
                    {
                        final Browser safari = CustomBrowser.newAutodiscoveredBrowser("Safari", safari_exe.getCanonicalPath());
                        result.add(safari);
                    }
                            
                    catch (Exception e)
                    {
                        Debug.log.out(e.toString());
                    }
                }
            }

            // The x86 folder is checked only when it differs from the main one, so the same
            // install is not listed twice. The distinct "Safari (x86)" name keeps both entries
            // through a name-based merge.
            if (programfilesx86 != null && ! programfilesx86.equals(programfiles))
            {
                final File safari_exe = new File(programfilesx86, "Safari/Safari.exe");
                if (safari_exe.exists())
                {
                    try
                    {
                        final Browser safari = CustomBrowser.newAutodiscoveredBrowser("Safari (x86)", safari_exe.getCanonicalPath());
                        result.add(safari);
                    }

                    catch (Exception e)
                    {
                        Debug.log.out(e.toString());
                    }
                }
            }
        }

        catch (Exception e)
        {
            Debug.log.out("Autodetection failed (while looking for Apple/Safari browsers)");
        }

        // Two pseudo-browsers are always added: one that follows the system-wide proxy and one
        // that does not. Their names come from localized text.
        final NoBrowser systemwide = new NoBrowser(TextFactory.getText("NoBrowser.systemwide_proxy"));
        systemwide.setUseSystemSettings(true);

        final NoBrowser direct_requests_only = new NoBrowser(TextFactory.getText("NoBrowser.no_proxy"));
        direct_requests_only.setUseSystemSettings(false);

        result.add(systemwide);
        result.add(direct_requests_only);

        return result;
    }

    /**
     * Returns the best proxy configuration to use for recording, based on the
     * settings for this Browser.
     */
    public BrowserProxySettings loadSettingsForRecorder()
    {
        // Only the Windows system-settings case computes settings freshly. Every other case
        // depends on original settings set earlier, for example by
        // reinitializeOriginalProxySettings, and yields null if none were set.
        if (getUseSystemSettings() && SystemFactory.getInstance().getSystem().isWindows())
        {
            return WindowsProxySettings.loadWindowsSystemwideSettingsForRecording(this);
        }

        else
        {
            final BrowserProxySettings proxy = getOriginalProxySettings ();
            if (proxy != null)
            {
                return proxy.getClone();
            }
            
            else
            {
                return null;
            }
        }
    }
    
    /**
     * Subclasses that maintain user preferences must override this.
     */
    protected Map<String, Serializable> loadOverwritableUserPreferences() throws IOException
    {
        // The default is an empty map, and Collections.emptyMap is immutable, so callers must not
        // try to add entries to it.
        return Collections.emptyMap();
    }

    public Map<String, Serializable> getUserPreferencesForRecording()
    {
        return Collections.emptyMap();
    }

    /**
     * Saves user preferences (e.g. HTTP Proxy settings).
     */
    protected void saveOverwritableUserPreferences( Map<String,Serializable> pref_data ) throws IOException
    {
        // Default - do nothing.
    }

    /** 
     * Save the current proxy settings (into system or Browser-specific 
     * preferences). Subclasses should override this if other settings are
     * saved beyond the HTTP Proxy settings.
     */
    public void setCurrentProxySettings(BrowserLaunchContext context) throws Exception
    {
        // The system-wide proxy is written first, and only when system settings are in use. Every
        // branch other than Windows goes to the OSX helper.
        if (getUseSystemSettings())
        {
            final iSystem system = SystemFactory.getInstance().getSystem();
            if (system.isWindows())
            {
                WindowsProxySettings.saveCurrentWindowsSystemwideProxySettings(this, context);
            }

            else
            {
                OSXProxySettings.setOSXSystemHTTPProxy(getProxySettings());
            }
        }

        // Save the proxy-related and none-proxy-related settings
        saveOverwritableUserPreferences(getProxySettings().getBrowserUserPreferences());
    }

    /**
     * Restores the transient fields after deserialization.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // defaultReadObject must run first to restore the serialized fields. The transient queue
        // comes back null and is recreated afterwards, so a deserialized browser tracks no
        // processes.
        in.defaultReadObject();
        initializeTransientFields();
    }

    private void initializeTransientFields()
    {
        // Process objects cannot be serialized, which is why the launch queue is rebuilt here
        // rather than stored.
        _launched_browsers = new ConcurrentLinkedQueue<Process>();
    }

    /**
     * Closes the browser. On OSX the bundled quitbrowser helper is asked to quit
     * it; elsewhere every launched process that is still running is terminated,
     * gracefully through the process killer if requested and possible.
     */
    public void close(boolean graceful)
    {
        final iSystem system = SystemFactory.getInstance().getSystem();
        if (system.isOSX())
        {
            try
            {
                final List<String> args = new ArrayList<String>();
                // On OSX the launched-process queue is not touched. Instead the quitbrowser
                // program from the application directory is run with this browser's name and
                // awaited.
                final String strExe = SystemProperties.getApplicationDirectory() + "quitbrowser";
                args.add(strExe);
                args.add(getName());
                final ProcessBuilder builder = new ProcessBuilder(args);
                Process p = builder.start();
                StreamUtils.asyncTransfer(p.getInputStream(), System.out, 128, false);
                OutputStream error_target = new ByteArrayOutputStream(512);
                StreamUtils.asyncTransfer(p.getErrorStream(), error_target, 128, false);
                Debug.log.out("Browser Close Output: " + error_target.toString());
                
                // Blocks until the helper exits. Any failure, such as a missing helper, is logged
                // rather than thrown.
                p.waitFor();
            }

            catch (Exception e)
            {
                Debug.log.out("Encountered something unexpected while trying to get browser to quit.", e);
            }
        }

        else
        {
            final ProcessKiller killer = system.getProcessKiller();

            Process launched;
            // poll removes each process as it is handled, so the queue is empty afterwards and a
            // second close does nothing.
            while ( (launched = _launched_browsers.poll()) != null )
            {
                try
                {
                    // exitValue throws while the process is still running. Processes that have
                    // already exited pass silently, and only live ones reach the termination
                    // branch.
                    launched.exitValue();
                }

                catch (Exception ex)
                {
                    // Graceful termination through the killer applies only to WindowsProcess
                    // instances that have a process id. On success, continue skips destroy; on
                    // failure, control falls through to destroy.
                    if (graceful && killer != null && launched instanceof WindowsProcess)
                    {
                        try
                        {
                            final WindowsProcess proc = ((WindowsProcess) launched);
                            killer.kill(new ProcessKillerTarget (proc.getProcessId(), false));
                            continue;
                        }

                        catch (Exception killfail)
                        {
                            Debug.log.out("Browser.close - graceful browser termination failed: ", killfail);
                        }
                    }

                    launched.destroy();
                }
            }
        }
    }

    /**
     * Makes the ProxyIgnoreCalculator available to subclasses.
     */
    void setProxyIgnoreCalculator(iProxyIgnoreCalculator calc)
    {
        _proxyIgnoreCalculator = calc;
    }

    public Set<String> getProcessNames()
    {
        final Set<String> result = new LinkedHashSet<String>();
        // Takes only the file name of the path, so "/usr/bin/firefox" yields "firefox". The
        // insertion-ordered set lets subclasses add further names after this one, without
        // duplicates.
        result.add(new File(getPath()).getName());
        return result;
    }

    public void scanForUpgrade() throws IOException
    {
        // Do nothing by default.
    }

    public boolean needsSoftwareUpdate()
    {
        return false;
    }

    public boolean allowConfigureWhileRunning(boolean real_browser_recording)
    {
        return true;
    }

    /**
     * Starts as an empty list, but setArgs may replace it with null, which getExecutionArguments
     * tolerates.
     */
    private ArrayList<String> _args = new ArrayList<String>();
    private boolean _isDefault;
    private boolean _isWebDriverDefault;
    private boolean _clearCache;
    private boolean _clearCookies;
    /**
     * New instances count as auto-discovered unless a caller clears the flag.
     */
    private boolean _auto_discovered = true;
    private boolean _is_system_default = false;
    
    /** Whether the system-wide proxy settings are used. */
    private boolean _use_system_settings = false;

    /** Whether or not to assume recording has not finished if the
    browser process exits */
    private boolean _continue_recording_after_process_exit = false;

    private transient Queue<Process> _launched_browsers;

    /**
     * Both flags are read once at class load. They are public and non-final, so code may change
     * them at runtime.
     */
    public static boolean _debug_browser_launch =  DebugProperties.getDebugState("Browser.launch");
    public static boolean _debug_discovery = DebugProperties.getDebugState("Browser.discovery");
    
    /**
     * Stays null until setProxyIgnoreCalculator is called, so subclasses must check it before use.
     */
    protected iProxyIgnoreCalculator _proxyIgnoreCalculator = null;

    /**
     * Changing this value makes previously serialized Browser objects unreadable.
     */
    private static final long serialVersionUID = 2492164892073648608L;
}
