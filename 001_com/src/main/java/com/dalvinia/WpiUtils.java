/*
 * Acts as the Eclipse plugin activator for the utility bundle. On start it records the bundle's
 * state, config, workspace and bundle-file locations in SystemProperties, builds a
 * file-and-console logger in the state folder, resolves classpath locations and the engine version
 * from the bundle's version header, then registers license listeners and starts a daemon thread
 * that attaches the license monitor. On stop it shuts down the engine configuration manager. A
 * static field holds the most recently constructed instance, which getDefault returns.
 */
package com.dalvinia;

import com.aldelix.trainer.controller.engines.CloudAccounts;
import com.aldelix.trainer.controller.engines.EngineConfigurationManager;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.FeatureFaultLog;
import com.dalvinia.filing.UtilsClasspath;
import com.dalvinia.privilege.DemoConflictMonitor;
import com.dalvinia.privilege.LicenseDisabledEvent;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.servers.ServerMonitorConfigurationManager;
import com.dalvinia.util.Version;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.vm.VmProperties;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Dictionary;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseMonitor;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.core.runtime.Status;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class WpiUtils extends Plugin {
    public static final String ID = "com.dalvinia.util";

    public static WpiUtils getDefault() {
        // When no instance exists, constructing one stores itself in plugin through the
        // constructor, so the following return yields that new instance.
        if (plugin == null) {
            new WpiUtils();
        }
        return plugin;
    }

    public WpiUtils() {
        // Each construction replaces the shared instance, so getDefault reports the latest one
        // built.
        plugin = this;
    }

    public void start(BundleContext context) throws Exception {
        super.start(context);
        IPath prefs_location = this.getStateLocation();
        SystemProperties.setPreferencesFileLocation(prefs_location.toString());
        // Yields null when the bundle has no "config" entry or it cannot be resolved, and that
        // null is passed on as the config location.
        String config_path = this.getPath("config");
        SystemProperties.setConfigFileLocation(config_path);
        IPath workspace = Platform.getLocation();
        SystemProperties.setWorkspaceLocation(workspace.toString());

        SystemProperties.setUtilsLocation(FileLocator.getBundleFile(getBundle()).toString());
        // The log folder is the state location stored just above, so the preferences location must
        // be set before this read.
        File logfolder = new File(SystemProperties.getPreferencesFileLocation());
        Debug.setLogger(new FileAndConsoleLogger(logfolder));

        CloudAccounts.initLogFolder(logfolder);

        SystemProperties props = SystemProperties.getInstance();

        props.initializeMulticastProperties();

        // The jar name comes from the Bundle-Version header, e.g. version 1.2.0 gives
        // "com.dalvinia.util_1.2.0.jar"; when no such entry exists the call returns without
        // setting anything.
        setClasspathLocation("com.dalvinia.util_" + getPluginVersion() + ".jar", UtilsClasspath.JAR_FILE);
        setClasspathLocation(".", UtilsClasspath.PLUGIN_ROOT);

        props.setEngineVersion(getLocalEngineVersion());

        VmProperties.initialize();

        FeatureFaultLog.checkAndDisableFaults();

        // Runs last, after the logger exists, so failures on the license thread can be logged.
        initializeLicenseListeners();
    }

    public void stop(BundleContext context) throws Exception {
        super.stop(context);
        EngineConfigurationManager.INSTANCE.shutDown();
    }

    private String getPath(String filename) {
        URL resource = getBundle().getEntry(filename);
        String path = null;
        if (resource != null) {
            try {
                // Platform.resolve turns the bundle-relative URL into a local one; an IOException
                // is logged and null is returned.
                path = Platform.resolve(resource).getPath();
            } catch (IOException e) {
                Debug.log.out("WpiCore.getFileHandle()", e);
            }
        }
        return path;
    }

    public String getPluginVersion() {
        Bundle bundle = getBundle();
        Dictionary headers = bundle.getHeaders();
        // Reads the manifest's Bundle-Version header as text.
        return headers.get("Bundle-Version").toString();

    }

    /**
     * Synchronized so concurrent callers build and share a single cached Version.
     */
    private synchronized Version getLocalEngineVersion() {
        if (_local_engine_version == null) {
            _local_engine_version = new Version(getPluginVersion());
        }
        return _local_engine_version;
    }

    private void setClasspathLocation(String resource, UtilsClasspath symbol) {
        URL location = getBundle().getEntry(resource);
        if (location == null) {
            return;
        }
        try {
            location = FileLocator.toFileURL(location);
            try {
                // Conversion to a URI can fail, e.g. for a path with characters not legal in a
                // URI; the fallback below stores the raw path string instead.
                File f = new File(location.toURI());
                symbol.setLocalLocation(f);
            } catch (URISyntaxException uri) {
                symbol.setLocalLocation(location.getPath());
            }
        } catch (IOException ex) {
            Debug.log.out("WpiUtils.setClasspathLocation(): unable to resolve location for resource", ex);
        }
    }

    /**
     * This method logs the stack trace included in the event if there's one,
     * then clears it so it is logged only once.
     */
    public void logLicenseCancellation(final LicenseDisabledEvent event) {
        Status status;
        // Locking on the event lets only one concurrent caller see the stack trace; later callers
        // find it null and return without logging.
        synchronized (event) {
            if (event.getStackTrace() == null) {
                return;
            }
            String message = event.getMessage();
            if (message == null) {
                // Without an event message, a localized text naming the privilege set's serial is
                // used.
                message = TextFactory.getText("WpiUtils.license_disabled",
                        new Object[]{event.getPrivilegeSet().getSerial()});
            }
            status = new Status(IStatus.INFO, ID, 1, message, event.getStackTrace());
            event.setStackTrace(null);
        }
        // Logging happens outside the lock, using the status captured while it was held.
        getLog().log(status);
    }

    /**
     * Registers a postponed license disabled dispatcher that also logs the
     * cancellation, then attaches the license monitor on a background daemon
     * thread.
     */
    private void initializeLicenseListeners() {
        PrivilegeManager.PostponedLicenseDisabledDispatcher logger = new PrivilegeManager.PostponedLicenseDisabledDispatcher() {
            public void licenseDisabled(LicenseDisabledEvent evt) {
                // The dispatcher's own handling runs before the cancellation is logged.
                super.licenseDisabled(evt);
                logLicenseCancellation(evt);
            }
        };
        Runnable license_monitor_initializer = new Runnable() {
            public void run() {
                PrivilegeManager manager = PrivilegeManager.getInstance();
                try {
                    LicenseMonitor monitor = ControllerLicenseMonitor.getInstance();
                    ServerMonitorConfigurationManager.attachLicenseListener(monitor);
                    EngineConfigurationManager.attachLicenseListener(monitor);
                    manager.announce(monitor);
                    DemoConflictMonitor.setup();
                } catch (Exception ex) {
                    Debug.log.out("WpiUtils.initializeLicenseListeners() - license broadcast failed", ex);
                    // The manager is told the announcement failed, so a failure is reported to it
                    // as well as logged.
                    manager.licenseAnnouncementFailed(ex);
                }
            }
        };
        ThreadGroup utils_group = ThreadUtils.getWpiUtilsGroup();

        // The listener is registered before the monitor thread starts, so license-disabled events
        // raised by the announcement reach it.
        PrivilegeManager.getInstance().setLicenseDisabledListener(logger);
        Thread t = new Thread(utils_group, license_monitor_initializer, "License Listener Initializer");
        t.setDaemon(true);
        // Priority 4 is one below Thread.NORM_PRIORITY.
        t.setPriority(4);
        t.start();

    }

    public static final String REPORT_DIRECTORY = "/config/reports";
    private static WpiUtils plugin;

    /**
     * Stays null until the first getLocalEngineVersion call fills it.
     */
    private Version _local_engine_version = null;
}
