/*
 * Runs load tests inside this JVM and exposes them over RMI as a playback engine, creating virtual
 * users, sampling their metrics and estimating how many more users the host can take. A
 * configuration arrives through setTestConfiguration, start() begins test sampling, addUsers()
 * creates and plays virtual users, and stop() or stopTest() ends them. An idle configuration keeps
 * only a low-priority live sampler running. Test samples pass through a blocking queue drained by
 * waitForNextTestSamples, and live samples go to two caches read by waitForNextLiveSamples.
 * Capacity is the tightest of CPU, heap, OS memory, disk, browser-launch and configured limits,
 * minus the current user count.
 */
package com.aldelix.trainer.server;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.EngineStatus;
import com.aldelix.trainer.controller.engines.TestConfigurationDescription;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.FileAndConsoleLogger;
import com.aldelix.util.RollingIntegerCalculator;
import com.aldelix.util.TextFactory;
import com.aldelix.util.iSystem;
import com.dalvinia.agent.AgentApplication;
import com.dalvinia.blockdata.DataBlock;
import com.dalvinia.datamodel.metrics.collection.ConnectionTracker;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.LiveMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampleCache;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResultDefinition;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.ConfigurableLiveService;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.FileMetaInfo;
import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.SerializableFile;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.monitoring.CounterDescriptor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.net.NetworkAddressFactory;
import com.dalvinia.net.hostname.HostnameResolverListenerAdapter;
import com.dalvinia.net.hostname.RefreshDeniedException;
import com.dalvinia.net.http.OptimizedSaveDelegate;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.UserVariables;
import com.dalvinia.process.PriorityClass;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.firefox.FirefoxLaunchTracker;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.trainer.model.testarchive.ArchivedBC;
import com.dalvinia.trainer.model.testarchive.ArchivedTest;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.model.testarchive.TestArchive;
import com.dalvinia.trainer.model.testarchive.diskimpl.TestArchiveDiskImpl;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.Duration;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.Utils;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * LocalPlaybackEngine is an implementation of the iPlaybackEngine that executes
 * the loadtests in local JVM.
 * 
 */
public class LocalPlaybackEngine extends UnicastRemoteObject implements iPlaybackEngine {
    /**
     * Fixed serial version id for this RMI-exported class.
     */
    private static final long serialVersionUID = 7781139595256098058L;

    /**
     * Creates a new PlaybackEngine.
     * 
     * @throws RemoteException
     *             RemoteException
     */
    protected LocalPlaybackEngine(EngineClientSocketFactory ecsf) throws RemoteException {
        // Delegates with is_mock false, so the instance is registered as the process-wide
        // singleton.
        this(ecsf, false);
    }

    /**
     * Exports the object on the configured RMI engine port with the given client factory and the
     * shared server factory. A non-mock engine fails with IllegalStateException if a live
     * singleton is still reachable. A cleared soft reference counts as absent. The idle
     * configuration is built before the performance monitors exist, so its accumulator is first
     * given null monitors. On OSX the constructor returns early and both monitors stay null.
     */
    private LocalPlaybackEngine(EngineClientSocketFactory ecsf, boolean is_mock) throws RemoteException {
        super(SystemProperties.getInstance().getRmiEnginePort(), ecsf, LOCAL_SERVER_FACTORY);
        _local_client_socket_factory = ecsf;
        _system = SystemFactory.getInstance().getSystem();
        SystemProperties props = SystemProperties.getInstance();
        if (props.isCPUMonitoringDisabled()) {
            _cpu_monitoring_disabled = true;
        }
        // Capacity limits are read before the idle configuration is installed, so capacity queries
        // see them from the start.
        readEngineCapacityProperties(props);
        if (!is_mock) {
            // The class lock serialises the check and the set of INSTANCE, so two concurrent
            // constructors cannot both register.
            synchronized (LocalPlaybackEngine.class) {
                if (INSTANCE != null && INSTANCE.get() != null) {
                    throw new IllegalStateException("LocalPlaybackEngine already initialized");
                }
                INSTANCE = new SoftReference<>(this);
            }
        }
        createIdleTestConfiguration();
        if (SystemFactory.getInstance().getSystem().isOSX()) {
            return; // no local system monitor on OSX
        }
        try {
            // Works on a replica of the shared local monitor, so changing its active counters does
            // not affect other users of that monitor. The live monitor is replicated after the
            // counters are set, so it starts with the same three.
            _monitor = SystemFactory.getInstance().getSystem().getLocalPerformanceMonitor().replicate();
            List<CounterDescriptor> counters = new ArrayList<CounterDescriptor>();
            counters.add(PredefinedCounterDescriptor.CURRENT_TIME);
            counters.add(PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC);
            counters.add(PredefinedCounterDescriptor.NET_BYTES_TX_PERSEC);
            _monitor.setActiveCounters(counters, false);
            _live_monitor = _monitor.replicate();
        } catch (PerformanceMonitorException e) {
            Debug.log.out("LocalPlaybackEngine.LocalPlaybackEngine() - unable to setup local system monitor", e);
        }
    }

    /**
     * Reads three limits: the cap for HTTP users, the cap for real-browser users, and the capacity
     * reported while no users are running.
     */
    protected void readEngineCapacityProperties(SystemProperties props) {
        _max_user_capacity = props.getLocalEngineUserCapacity();
        _max_real_user_capacity = props.getLocalEngineRealUserCapacity();
        _starting_user_capacity = props.getStartingLocalEngineUserCapacity();
    }

    /**
     * Builds a configuration with no load profile. The next set id must be taken and the engine
     * definition created under the metric storage modification lock, so concurrent definitions
     * cannot receive the same id. The lock is released before setTestConfiguration, which takes
     * this object's monitor.
     */
    private void createIdleTestConfiguration() {
        EngineConfigurationData data;
        synchronized (MetricStorageService.getModificationLock()) {
            LoadtestResult result = ConfigurableLiveService.createConfigurableService().getTest();
            LoadtestResultDefinition testdef = result.getDefinition();
            EngineMetricSetDefinition edef = new EngineMetricSetDefinition(testdef.getNextSetID(), getName());
            EngineMetricAccumulator.initializePreferredDefinitions(edef);
            data = EngineConfigurationData.createIdleTestConfigurationData(result, edef);
        }
        setTestConfiguration(data);
    }

    /**
     * Reads the live user count from the test summary accumulator and treats a missing accumulator
     * or summary as zero users.
     */
    protected int getNumUsers() {
        if (_accumulator != null && _accumulator.getTestSummaryAccumulator() != null) {
            return _accumulator.getTestSummaryAccumulator().getUsers();
        }
        return 0;
    }

    /***************************************************************************
     * getJvmMemoryStatus()
     * 
     * @return 0 (green), 1 (yellow) or 2 (red) depending on JVM memory usage
     **************************************************************************/
    private int getJvmMemoryStatus() {
        // Examples: 96 percent heap use gives 2, 85 gives 1, and exactly 80 gives 0, because both
        // comparisons are strict.
        int iPerc = getMemoryPercentage();

        int iMemoryStatus;

        if (iPerc > 95)
            iMemoryStatus = 2; // red
        else if (iPerc > 80)
            iMemoryStatus = 1; // yellow
        else
            iMemoryStatus = 0; // green

        return iMemoryStatus;
    }

    @Override
    public String getName() {
        return _strName;
    }

    @Override
    public void setName(String strName) throws RemoteException {
        _strName = strName;
    }

    /**
     * Memory baselines are refreshed before sampling begins, so later capacity estimates measure
     * growth from this point. Under the monitor, a fresh queue gets test samples from the new
     * sampler. That queue is published in _test_cache before the sampler starts, so
     * waitForNextTestSamples sees it from the first sample. Both samplers start with the same
     * timestamp that is recorded as the test start time. RUNNING is set last, so addUsers accepts
     * users only after sampling is under way.
     */
    @Override
    public void start() throws RemoteException, IllegalArgumentException {
        setStatus(EngineStatus.INITIALIZING);
        recalcMemoryBaseline();
        _baseline_physical_memory_used = getOsMemoryUtilization();
        synchronized (this) {
            _cpu_filter.reset();
            final BlockingQueue<EngineSampleList> test_cache = new LinkedBlockingQueue<EngineSampleList>();
            VUSampleCache test_cache_receiver = new VUSampleCache() {
                @Override
                public void cacheSamples(EngineSampleList samples) {
                    test_cache.add(samples);
                }
            };
            prepLiveSamplerForStart();
            // The test sampler uses the load profile's sample period and assumes a non-idle
            // configuration. With the idle configuration getLoadProfile() is null.
            _sampler = new VUSampler(_config.getLoadProfile().getSamplePeriod(), _accumulator, test_cache_receiver);
            _sampler.setPriority(Thread.NORM_PRIORITY + 3);
            _test_cache.set(test_cache);
            long time = System.currentTimeMillis();
            _accumulator.setStartTime(time);
            _sampler.start(time);
            _live_sampler.start(time);
        }
        setStatus(EngineStatus.RUNNING);
    }

    /**
     * Recomputes the heap baseline only when usage has fallen below it or the heap capacity has
     * changed. Because _baseline_memory starts at Long.MAX_VALUE, the first call always sets it.
     * Example: capacity 1000 MB and 200 MB used give 1000 × 0.80 − 200 = 600 MB available for VUs.
     * The value is floored at zero when usage already exceeds 80 percent.
     */
    private void recalcMemoryBaseline() {
        long total_memory = getMemoryCapacity();
        long memory_used = getMemoryUsed();
        if (memory_used < _baseline_memory || total_memory != _total_memory) {
            _total_memory = total_memory;
            _baseline_memory = memory_used;
            _mem_available_for_vus = Math.max(0, (long) (total_memory * MEMORY_USAGE_LIMIT) - memory_used);
        }
        if (_debug_metrics)
            Debug.log.out("LocalPlaybackEngine.readEngineCapacityProperties() - baseline physical (OS) memory usage is "
                    + _baseline_physical_memory_used);
    }

    private final static long getMemoryCapacity() {
        Runtime r = Runtime.getRuntime();
        // Runtime.maxMemory returns Long.MAX_VALUE when the heap has no limit; the current heap
        // size is used instead.
        long result = r.maxMemory(); // could be Long.MAX_VALUE
        if (result == Long.MAX_VALUE)
            result = r.totalMemory();
        return result;
    }

    /**
     * Heap bytes in use: allocated heap minus its free part.
     */
    private final static long getMemoryUsed() {
        Runtime r = Runtime.getRuntime();
        return r.totalMemory() - r.freeMemory();
    }

    private final static long getMemoryAvailable() {
        return getMemoryCapacity() - getMemoryUsed();
    }

    /**
     * Example: 850 MB used of a 1000 MB capacity gives 85. The fraction is truncated, not rounded.
     */
    public final static int getMemoryPercentage() {
        return (int) (getMemoryUsed() / (double) getMemoryCapacity() * 100);
    }

    /**
     * Browser limits apply only while RUNNING and only when no profile entry is an HTTP testcase.
     * In every other state, including an empty profile list when not running, the HTTP limits are
     * used.
     */
    @Override
    public int getRemainingCapacity() {
        boolean real_users = false;
        if (getStatus().equals(EngineStatus.RUNNING)) {
            // if the profile contains any HTTP testcase, use the HTTP limits;
            // otherwise use the limits for real browser users
            real_users = true;
            for (LoadProfileEntry entry : _config.getLoadProfile().getEntries()) {
                if (entry.getITestcase() instanceof HTTPTestCase) {
                    real_users = false;
                    break;
                }
            }
        }
        return getRemainingCapacityInternal(real_users);
    }

    @Override
    public int getRealBrowserRemainingCapacity() {
        return getRemainingCapacityInternal(true);
    }

    /**
     * Returns the number of users that may still be added and may be negative. With no users it
     * returns the starting capacity without sampling anything. Otherwise the CPU sample is
     * recorded before the memory check, so the smoothing filter keeps receiving samples even when
     * heap pressure forces an early 0. Trace with 100 users: average load 35 gives 35/70 = 0.5, so
     * the load limit is 200. The heap limit is 600, an OS limit is 400, so memory allows 400 and
     * load wins with 200. A disk average of 40 gives 200, and a configured cap of 500 leaves 200.
     * The result is 200 − 100 = 100.
     */
    private int getRemainingCapacityInternal(boolean real_users) {
        if (getNumUsers() == 0) {
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine:getRemainingCapacity(): getNumUsers() == 0");
            return _starting_user_capacity;
        }
        // Check for JVM Memory Issues
        int jvm_memory_status = getJvmMemoryStatus();
        // Perform check of CPU to match heap reporting
        int cpu_usage = getPercentageLoad();
        _cpu_filter.recordSample(cpu_usage);
        if (jvm_memory_status != 0) {
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): out of memory: " + getMemoryAvailable());
            return 0;
        }
        int iLoad = _cpu_filter.getAverageLoad();
        // A zero average, such as when CPU monitoring is disabled, is treated as 2 percent. The
        // load ratio stays above zero, so dividing by it below is defined.
        if (iLoad == 0) {
            // if we measured zero load (regardless of smoothing),
            // assume we can still add more users -- it is also possible
            // we can add MANY more users, but the properties for
            // initial user count are a great way to limit this!!
            iLoad = 2;
        }

        // Loads are measured against a 70 percent ceiling, and anything above returns 0 right
        // away. The ratio is clamped to 1 before that check.
        double dLoad = iLoad / (double) DEFAULT_MAXIMUM_LOAD;
        if (dLoad > 1)
            dLoad = 1;

        if (iLoad > DEFAULT_MAXIMUM_LOAD) {
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): load over engine limit: " + iLoad);
            return 0;
        }
        int iNumUsers = getNumUsers();
        int iMaxLoadUsers;
        if (dLoad > 0)
            iMaxLoadUsers = (int) (iNumUsers / dLoad);
        else
            iMaxLoadUsers = _max_user_capacity;

        // Refreshes the baseline before using it, in case the heap was resized or usage fell since
        // start().
        recalcMemoryBaseline(); // previous calculation might be unavailable,
                                // force-init always
        long memory_consumed_by_users = Math.max(getMemoryUsed() - _baseline_memory,
                DEFAULT_PER_USER_MEM_CONSUMPTION * iNumUsers);
        // Scales the current users by available heap over heap consumed so far. Example: 100 users
        // that used 100 MB, with 600 MB available, give 600.
        int iMaxJvmMemoryUsers = Math.round((float) iNumUsers * _mem_available_for_vus / memory_consumed_by_users);

        int iMaxOsMemoryUsers = Integer.MAX_VALUE;
        // We should not calculate iMaxOsMemoryUsers when there is only HTTP
        if (real_users) {
            // If the host was already at or above 60 percent when the test started, the OS limit
            // is 0. The returned remainder then becomes minus the current user count or lower.
            if (_baseline_physical_memory_used >= MAX_OS_MEMORY_PERCENT_USAGE) {
                if (_debug_metrics)
                    Debug.log
                            .out("LocalPlaybackEngine.getRemainingCapacity(): OS memory usage cannot be calculated because starting memory usage ("
                                    + _baseline_physical_memory_used + ") exceeds threshold of " + MAX_OS_MEMORY_PERCENT_USAGE);
                iMaxOsMemoryUsers = 0;
            } else {
                int os_memory_usage = getOsMemoryUtilization();
                if (_debug_metrics)
                    Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): OS memory usage = " + os_memory_usage + ", baseline = " + _baseline_physical_memory_used);
                if (os_memory_usage >= MAX_OS_MEMORY_PERCENT_USAGE) {
                    // At or above 60 percent the cap equals the current count, so no more users
                    // are allowed.
                    iMaxOsMemoryUsers = iNumUsers;
                } else {
                    // Scales users by the headroom left above the baseline. Example: baseline 20,
                    // current 30 and 100 users give 100 × 40 / 10 = 400. Growth under one point is
                    // counted as 1 to avoid dividing by zero.
                    int total_avail = MAX_OS_MEMORY_PERCENT_USAGE - _baseline_physical_memory_used;
                    int used = os_memory_usage - _baseline_physical_memory_used;
                    if (used < 1)
                        used = 1;
                    iMaxOsMemoryUsers = Math.round((float) iNumUsers * total_avail / used);
                }
                if (_debug_metrics)
                    Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on OS memory usage = " + iMaxOsMemoryUsers);
            }
        }
        int max_users_by_memory = Math.min(iMaxJvmMemoryUsers, iMaxOsMemoryUsers);
        int iMaxUsers;
        if (iMaxLoadUsers < max_users_by_memory) {
            iMaxUsers = iMaxLoadUsers;
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by system load to " + iMaxUsers);
        } else {
            iMaxUsers = max_users_by_memory;
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by memory to " + iMaxUsers);
        }

        // The average is never negative here because unsupported disks report 0. At 0 the float
        // division gives infinity, which Math.round clamps to Integer.MAX_VALUE, so disk imposes
        // no limit.
        int disk_utilization = getAverageDiskUtilizationForCapacityCalculation();
        if (disk_utilization >= 0) {
            int max_users_by_disk;
            // Above 80 percent the cap freezes at the current user count. Otherwise users scale by
            // 80 over the average, so 100 users at 40 percent give 200.
            if (disk_utilization > MAX_DISK_PERCENT_USAGE) {
                max_users_by_disk = iNumUsers;
            } else {
                max_users_by_disk = Math.round(iNumUsers * (float) MAX_DISK_PERCENT_USAGE / disk_utilization);
            }
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on disk usage = " + max_users_by_disk);
            if (iMaxUsers > max_users_by_disk) {
                iMaxUsers = max_users_by_disk;
            }
        }

        // Firefox launch limits apply only to real browser users
        if (real_users) {
            // Check the percentage of time spent in Firefox launches
            // There is a chance to create an impact so limit capacity
            // until all FF processes are initialized
            float ff_launch_percent = FirefoxLaunchTracker.getInstance().getPercentTimeInStartup();

            // The more of its time the tracker reports in browser startup, the lower the cap. The
            // current count is divided by that value.
            if (ff_launch_percent > 0) {
                int max_users_by_ff_launches = (int) (iNumUsers / ff_launch_percent);
                if (_debug_metrics)
                    Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): max users based on FF launches = " + max_users_by_ff_launches);
                if (iMaxUsers > max_users_by_ff_launches) {
                    iMaxUsers = max_users_by_ff_launches;
                    if (_debug_metrics)
                        Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): capacity is limited by FF launches!");
                }
            }
        }

        // The configured cap matches the user type chosen above, so a mixed profile is limited by
        // the HTTP cap.
        int configured_limit;
        if (real_users) {
            configured_limit = _max_real_user_capacity;
        } else {
            configured_limit = _max_user_capacity;
        }
        if (iMaxUsers > configured_limit) {
            iMaxUsers = configured_limit;
            if (_debug_metrics)
                Debug.log.out("LocalPlaybackEngine.getRemainingCapacity(): limited by configuration to " + configured_limit);
        }

        int remaining_capacity = iMaxUsers - iNumUsers;
        if (_debug_metrics)
            Debug.log.out("LocalPlaybackEngine.getRemainingCapacity() = " + remaining_capacity);
        return remaining_capacity;
    }

    /**
     * Changes only the HTTP user cap. The browser cap and the starting capacity keep their
     * property values.
     */
    @Override
    public void setMaximumCapacity(int n) throws RemoteException {
        _max_user_capacity = n;
    }

    /**
     * Any failure reports 100 percent. That is above the 60 percent OS threshold, so browser
     * capacity cannot grow while the estimate is unavailable.
     */
    public int getOsMemoryUtilization() {
        try {
            return OsMemoryEstimator.getInstance().getHostMemoryUsage();
        } catch (Exception e) {
            return 100; // on error, return maximum utilization to prevent
                        // further increase.
        }
    }

    /**
     * When disabled this reports zero load, which capacity treats as 2 percent. A failure reports
     * 100 percent, which exceeds the 70 percent ceiling and blocks further users.
     */
    public int getPercentageLoad() {
        if (_cpu_monitoring_disabled)
            return 0;
        try {
            return _system.getLoad();
        } catch (Exception e) {
            return 100;
        }
    }

    private boolean _cpu_monitoring_disabled = false;

    /**
     * Maps the platform's −1 for unsupported, and any failure, to null. Failures are also logged.
     */
    public Integer getDiskUtilization() {
        try {
            int utilization = _system.getDiskUtilization();
            if (utilization == -1) // not supported
                return null;
            return utilization;
        } catch (Exception e) {
            Debug.log.out("LocalPlaybackEngine.getDiskUtilization()", e);
            return null;
        }
    }

    // add a disk utilization sample at most once every 2 seconds
    private long _last_disk_measurement_time = 0;
    /**
     * Created lazily on the first supported reading, with 5 as its constructor argument.
     */
    private RollingIntegerCalculator _disk_usage_calculator;

    /**
     * Returns 0 when the platform cannot report disk use. Calls within two seconds of the last
     * stored sample return the existing average without adding the new reading, so frequent
     * capacity queries do not crowd the window.
     */
    public int getAverageDiskUtilizationForCapacityCalculation() {
        Integer disk_utilization = getDiskUtilization();
        if (disk_utilization == null) {
            return 0;
        }
        if (_disk_usage_calculator == null) {
            _disk_usage_calculator = new RollingIntegerCalculator(5);
        }
        long now = System.currentTimeMillis();
        if (now - _last_disk_measurement_time < 2000) {
            return _disk_usage_calculator.getAverage();
        }
        _last_disk_measurement_time = now;
        _disk_usage_calculator.addSample(disk_utilization);
        return _disk_usage_calculator.getAverage();
    }

    /**
     * used to determine if we have trouble acquiring CPU time from the VM
     */
    public int getCpuSteal() {
        // Disabled monitoring and failures both report zero steal, so this metric never lowers
        // health on its own errors.
        if (_cpu_monitoring_disabled)
            return 0;
        try {
            return _system.getStealPercent();
        } catch (Exception e) { // we probably don't want CPU sampling or ESX
                                // "lies" to interfere with our health metrics
            return 0;
        }
    }

    /**
     * Synchronized so it reads _config consistently with the synchronized setTestConfiguration
     * that replaces it.
     */
    @Override
    public synchronized TestConfigurationDescription getActiveTestDescription() {
        return _config.getTestDescription();
    }

    /**
     * Installs the configuration and then adjusts the process priority. The log line appears only
     * for real tests, meaning those with a load profile.
     */
    @Override
    public void setTestConfiguration(PreparedObjectSerializer<EngineConfigurationData> config) {
        EngineConfigurationData data = config.getObject();
        if (data.getVuConfigurationData().getLoadProfile() != null)
            Debug.log.out(TextFactory.getText("console.LoadEngine.received_test", new Object[] { data.getName() }));
        setTestConfiguration(data);
        prepareForLoadTest();
    }

    /**
     * Stopping and clearing both references together means a later start() or
     * prepLiveSamplerForStart() always builds fresh samplers.
     */
    private synchronized void stopSamplers() {
        if (_sampler != null) {
            _sampler.stop();
            _sampler = null;
        }
        if (_live_sampler != null) {
            _live_sampler.stop();
            _live_sampler = null;
        }
    }

    /**
     * Resets both live caches before the new sampler exists, so waiters from a previous sampler
     * are woken and stale samples are dropped. The sampler uses the period last set by
     * setLiveDataConfiguration. It is created but not started.
     */
    private synchronized void prepLiveSamplerForStart() {
        _live_cache.resetForNewSampler();
        _live_sampler = new VUSampler(_live_sample_period, _live_accumulator, _live_cache);
        _live_sampler.setPriority(Thread.NORM_PRIORITY - 1); // idle samples should collect even when running the test
    }

    /**
     * The order matters. Samplers stop before any accumulator is replaced, so no sample mixes old
     * and new state. System properties from the configuration are applied before SystemProperties
     * is read for session logging. A live accumulator needs the new test accumulator. A test
     * configuration leaves status at INITIALIZING until start(), while an idle one ends at IDLE.
     */
    private synchronized void setTestConfiguration(final EngineConfigurationData config) {
        setStatus(EngineStatus.INITIALIZING);
        stopSamplers(); // stop samplers synchronized
        Debug.log.setTimeZone(config.getControllerTimeZone());
        config.initializeLoadProfile();
        _config = config.getVuConfigurationData();
        _param_provider = config.getParameterProvider();
        _users.setRepeatControllers(VURepeatController.parseMaxRepeats(config.getMaxRepeats()));
        config.applySystemProperties();
        SystemProperties props = SystemProperties.getInstance();
        if (props.isSessionLoggingEnabled()) {
            File archive_root = new File(props.getSessionLoggingLocation());
            TestArchive archive = new TestArchiveDiskImpl(archive_root);
            _archive = archive.createTest();
            _bc_archives = new HashMap<ProfileEntryMetricSetDefinition, ArchivedBC>();
            // Only the first this-many VUs created under this configuration get archives. The
            // count is reduced in configureLogging.
            _vus_to_archive = props.getSessionLoggingNumUsers();
        } else {
            _archive = null;
            _bc_archives = null;
        }
        _context = new ReplayContext();
        // The listener below captures this accumulator, not the field. Refresh-denied errors are
        // therefore recorded against the test that registered the listener even after a new
        // configuration replaces _accumulator.
        final VUMetricsAccumulator testaccumulator = new VUMetricsAccumulator(_config, _context, this);
        _accumulator = testaccumulator;
        if (_accumulator.getTestSummaryAccumulator() != null)
            _accumulator.getTestSummaryAccumulator().setPerformanceMonitor(_monitor);
        _live_accumulator = new LiveMetricsAccumulator(_accumulator, _config.getTestDescription(), _live_monitor);
        // Live metrics start with only this engine's metric set. setLiveDataConfiguration can
        // widen the set later.
        _live_accumulator.setMetricIDs(Collections.singleton(config.getVuConfigurationData().getTestDescription().getEngineDefinitions().getSetId()));
        _config.getHostnameResolver().addListener(new HostnameResolverListenerAdapter() {
            @Override
            public void cacheRefreshFailureWarning(String hostname, Exception exception) {
                if (exception instanceof RefreshDeniedException) {
                    testaccumulator.recordError(((RefreshDeniedException) exception).createError(hostname));
                }
            }
        });
        Duration connection_diagnostic_period = config.getConnectionDiagnosticPeriod();
        if (connection_diagnostic_period != null) {
            _connection_tracker = new ConnectionTracker(connection_diagnostic_period);
        } else {
            _connection_tracker = null;
        }
        if (_config.getLoadProfile() == null) {
            // Start LIVE Sampler, send message back to the status and remain
            // IDLE
            prepLiveSamplerForStart();
            // Starts idle sampling no later than now. Using the controller's start time when it is
            // earlier aligns idle samples with the test clock.
            _live_sampler.start(Math.min(config.getTestStartTime(), System.currentTimeMillis())); // start continuous sampling
            setStatus(EngineStatus.IDLE);
            _local_client_socket_factory.setSocketTimeout(props.getDefaultAgentReadTimeout());
        } else {
            // Reads wait up to three sample periods. Example: a 5-second period gives a 15,000 ms
            // socket timeout.
            _local_client_socket_factory.setSocketTimeoutMs((int) (3L * _config.getLoadProfile().getSamplePeriodDuration().toMilliSeconds()));
        }
        optimizeForNewTest();
    }

    /**
     * Blocks for at least one sample list, then takes whatever else is already queued in one call.
     * Returns null when no test queue exists, such as before the first start() or after the end
     * marker. When the NO_MORE_SAMPLES marker appears, the queue is removed. compareAndSet clears
     * it only if start() has not already installed a newer queue.
     */
    @Override
    public List<EngineSampleList> waitForNextTestSamples() throws InterruptedException {
        BlockingQueue<EngineSampleList> cached = _test_cache.get();
        if (cached == null)
            return null;
        EngineSampleList sampled = cached.take();
        List<EngineSampleList> drained = new ArrayList<EngineSampleList>(cached.size() + 1);
        drained.add(sampled);
        cached.drainTo(drained);
        if (drained.remove(VUSampler.NO_MORE_SAMPLES)) {
            _test_cache.compareAndSet(cached, null); // unlikely we could get any
                                                     // samples after this, but
            if (drained.isEmpty()) // just in case...
                drained = null; // we can also just safely return null rather
                                // than an empty list...
        }
        return drained;
    }

    /**
     * The controller of the active test gets the buffered cache, which returns the newest queued
     * sample. Any other test id gets the latest single sample.
     */
    @Override
    public EngineSampleList waitForNextLiveSamples(UUID expected_test_id) throws InterruptedException {
        if (Utils.equal(expected_test_id, getActiveTestDescription().getTestId())) {
            return _live_sample_cache.waitForSamples();
        } else {
            return _mru_live_sample_cache.waitForSamples();
        }
    }

    /**
     * A sample cache that can be reused across samplers. Reset is called before each new live
     * sampler starts.
     */
    static interface ReusableSampleCache extends VUSampleCache {

        /**
         * this will be called when we want to make this cache usable after a
         * previous sampler has finished
         */
        void resetForNewSampler();

    }

    /**
     * Holds only the latest sample list. Each new delivery replaces the previous one and wakes all
     * waiters.
     */
    static final class MostRecentSampleCache implements ReusableSampleCache {

        @Override
        synchronized public void cacheSamples(EngineSampleList collected) {
            // The end marker stops the cache and clears the held sample. A waiter then receives
            // null instead of a stale list.
            _stopped = VUSampler.NO_MORE_SAMPLES.equals(collected);
            if (_stopped) // live sampler will stop during VU playback...
                collected = null; // we do not care whether it does as the user
                                  // could have been stopped before expecting to
                                  // see all samples
            _deliverable = collected;
            notifyAll();
        }

        /**
         * If stopped, returns the held value immediately. Otherwise it waits until a different
         * list object is delivered or the cache stops. Comparison is by reference, so the loop
         * exits only on a new object. A reset delivery of null therefore does not release a waiter
         * that already held null.
         */
        synchronized public EngineSampleList waitForSamples() throws InterruptedException {
            if (!_stopped) {
                EngineSampleList last_delivery = _deliverable;
                do {
                    wait();
                } while (last_delivery == _deliverable && !_stopped);
            }
            return _deliverable;
        }

        @Override
        public void resetForNewSampler() {
            cacheSamples(null);
        }

        private boolean _stopped = true;
        private EngineSampleList _deliverable = null;
    }

    /**
     * Buffers up to the configured number of sample lists. When full, the oldest is dropped to
     * make room.
     */
    static final class CachingLiveSampleReceiver implements ReusableSampleCache {

        @Override
        synchronized public void cacheSamples(EngineSampleList collected) {
            _stopped = VUSampler.NO_MORE_SAMPLES.equals(collected);
            if (!_stopped) { // live sampler will stop during VU playback...
                if (_sample_cache.size() >= _sample_limit)
                    _sample_cache.removeFirst();
                _sample_cache.addLast(collected);
            }
            notifyAll();
        }

        /**
         * Returns the newest buffered list and leaves older ones queued for later calls. Returns
         * null only when the buffer is empty and the sampler has stopped.
         */
        synchronized public EngineSampleList waitForSamples() throws InterruptedException {
            while (_sample_cache.isEmpty()) {
                if (_stopped)
                    return null;
                wait();
            }
            return _sample_cache.removeLast();
        }

        /**
         * Clears leftovers and reopens the cache. Waiters are woken but keep waiting, because the
         * buffer is empty and no longer stopped.
         */
        @Override
        synchronized public void resetForNewSampler() {
            _stopped = false;
            _sample_cache.clear();
            notifyAll();
        }

        private boolean _stopped = true;
        /**
         * Declared before _sample_cache so its value is set when the deque is sized. The limit
         * should be at least one, since at zero removeFirst would run on an empty deque.
         */
        private final int _sample_limit = SystemProperties.getInstance().getEngineLiveMetricCacheSize();
        private final Deque<EngineSampleList> _sample_cache = new ArrayDeque<EngineSampleList>(_sample_limit);

    }

    /**
     * Forwards each delivery and reset to every wrapped cache in constructor order.
     */
    static class CompositeLiveSampleCache implements ReusableSampleCache {

        public CompositeLiveSampleCache(ReusableSampleCache... caches) {
            _caches = caches;
        }

        @Override
        public void cacheSamples(EngineSampleList samples) {
            for (ReusableSampleCache rsc : _caches)
                rsc.cacheSamples(samples);
        }

        @Override
        public void resetForNewSampler() {
            for (ReusableSampleCache rsc : _caches)
                rsc.resetForNewSampler();
        }

        private final ReusableSampleCache[] _caches;
    }

    /**
     * The new period applies only to the next live sampler created by prepLiveSamplerForStart. The
     * running sampler keeps its period.
     */
    @Override
    synchronized public int setLiveDataConfiguration(Collection<Integer> set_ids, int sample_period) {
        _live_sample_period = sample_period;
        return _live_accumulator.setMetricIDs(set_ids);
    }

    /**
     * Requests a garbage collection so a new test starts with less leftover heap. It always
     * reports true.
     */
    private static boolean optimizeForNewTest() {
        System.gc();
        return true;
    }

    /**
     * Raises the engine process to above-normal priority while a test configuration is active on
     * Windows. The previous class is restored when an idle configuration arrives. The saved value
     * is kept only while null, so two test configurations in a row cannot overwrite the original.
     * Returns true only on Windows when no IOException occurred.
     */
    private boolean prepareForLoadTest() {
        if (_debug_dump_threads) {
            ThreadGroup tg;
            // Walks up to the root thread group so the debug dump lists all threads.
            for (tg = Thread.currentThread().getThreadGroup(); tg.getParent() != null; tg = tg.getParent())
                ;
            tg.list();
        }
        NetworkAddressFactory.loadConfigurationFile();
        boolean optimized = false;
        if (_system instanceof WindowsSystem) {
            try {
                WindowsProcess engine_process = ((WindowsSystem) _system).getCurrentProcess();
                synchronized (this) {
                    if (_config.getLoadProfile() == null) { // idle configuration:
                                                            // restore the previous
                                                            // priority
                        if (_previous_engine_process_priority != null) {
                            engine_process.setPriorityClass(_previous_engine_process_priority);
                            _previous_engine_process_priority = null;
                        }
                    } else if (_previous_engine_process_priority == null) {
                        _previous_engine_process_priority = engine_process.getPriorityClass();
                        engine_process.setPriorityClass(PriorityClass.ABOVE_NORMAL_PRIORITY_CLASS);
                    }
                    optimized = true;
                }
            } catch (IOException ie) {
                Debug.log.out("LocalPlaybackEngine.prepareToRun() - unable to adjust current process priority", ie);
                optimized = false;
            }
        }
        return optimized;
    }

    /**
     * Users are swapped out under the monitor but stopped outside it. The synchronized methods,
     * including addUsers, are not blocked while old VUs finish. New users then join the fresh
     * group. Status stays STOPPING until a new configuration sets it.
     */
    @Override
    public void stop() {
        setStatus(EngineStatus.STOPPING);
        VUGroup existing_users;
        synchronized (this) {
            stopSamplers();
            if (_connection_tracker != null)
                _connection_tracker.shutdown();
            existing_users = _users;
            _users = new VUGroup();
        }
        try {
            existing_users.stop();
        } catch (InterruptedException e) {
            Debug.log.out("LocalPlaybackEngine.stop()", e);
        }
        Debug.log.out(TextFactory.getText("console.LoadEngine.stopped"));
    }

    /**
     * Acts only when the name matches the current configuration, then installs the idle
     * configuration. A null name fails with NullPointerException.
     */
    @Override
    public synchronized boolean stopTest(String profile_test_name) {
        boolean stopped = false;
        if (_config != null && profile_test_name.equals(_config.getName())) {
            stop();
            stopped = true;
            createIdleTestConfiguration();
        }
        return stopped;
    }

    @Override
    public synchronized void applyUserContextPlayMode(int play_mode) throws IllegalArgumentException {
        // Converts the integer mode with PlayMode.upgradePlayMode before applying it.
        applyUserContextPlayMode(PlayMode.upgradePlayMode(play_mode));
    }

    @Override
    public synchronized void applyUserContextPlayMode(PlayMode play_mode) {
        _users.applyUserContextPlayMode(play_mode);
    }

    /**
     * Position j in the array is the profile entry index. Each result is the count actually added
     * for that entry.
     */
    @Override
    public int[] addUsers(int[] num_users, long over_milliseconds) {
        int[] result = new int[num_users.length];
        for (int j = 0; j < num_users.length; j++)
            result[j] = addUsers(j, num_users[j], over_milliseconds);
        return result;
    }

    @Override
    public synchronized int addUsers(int entry_index, int iHowMany, long over_milliseconds) {
        // adds VUs for the given LoadProfile entry and starts them
        if (_status != EngineStatus.RUNNING) {
            if (_debug_add_user) {
                Debug.log.out("LocalPlaybackEngine:addUsers() Not running test. Not adding " + iHowMany);
            }
            return 0;
        }
        // If this exceeds the engine user capacity property, log that fact and
        // add the users up to the cap
        int user_limit;
        // The entry index must be valid for both the load profile entries and the profile entry
        // definitions below, which are assumed to be in the same order.
        if (_config.getLoadProfile().getEntries().get(entry_index).getITestcase() instanceof HTTPTestCase) {
            user_limit = _max_user_capacity;
        } else {
            user_limit = _max_real_user_capacity;
        }
        // The cap is compared with all users in the group, not only this entry's. Example: cap
        // 100, 90 running and 20 requested gives 10 added. Requests never go below zero.
        if (iHowMany + _users.size() > user_limit) {
            int requested = iHowMany;
            iHowMany = Math.max(0, user_limit - _users.size());
            if (_debug_add_user) {
                Debug.log.out("LocalPlaybackEngine:addUsers() requested addition of " + requested + " would exceed the EngineUserCapacity property...will only add " + iHowMany);
            }
        }
        if (_debug_add_user) {
            Debug.log.out("LocalPlaybackEngine:addUsers() Adding " + iHowMany);
        }
        ProfileEntryMetricSetDefinition entry_def = _config.getTestDescription().getTestDefinitions().getProfileEntryDefinitions().get(entry_index);
        LoadProfileEntry entry = entry_def.getProfileEntry();
        // In random mode each user gets its own delay drawn uniformly from 0 up to
        // over_milliseconds. In other modes all users start with no delay, and over_milliseconds
        // is ignored.
        if (entry.getStartMode() == LoadProfileEntry.StartMode.RANDOM) {
            for (int j = 0; j < iHowMany; j++) {
                long lDelay = (long) (_random.nextDouble() * over_milliseconds);
                createAndStartNewUsers(entry_index, entry_def, lDelay, 1);
                if (_debug_add_user)
                    Debug.log.out("LocalPlaybackEngine:addUsers() Started playback of " + entry_def.getName() + " with VUs: " + iHowMany + ", delay=" + lDelay);
            }
        } else {
            createAndStartNewUsers(entry_index, entry_def, 0 /* millisecond delay */, iHowMany);
            if (_debug_add_user)
                Debug.log.out("LocalPlaybackEngine:addUsers() Started playback of " + entry_def.getName() + " with VUs: " + iHowMany);
        }
        if (_debug_add_user)
            Debug.log.out("LocalPlaybackEngine:addUsers() Total number of VUs is: " + _users.size());
        return iHowMany;
    }

    /**
     * Builds one context and one VU per requested user. Browser testcases must be stepped,
     * otherwise IllegalArgumentException is thrown before that user plays. Each VU gets its own
     * ParameterProvider over the shared parameter set. Delay, archive, repeat controller and
     * connection listener are all attached before play(), because play() starts the user.
     */
    private void createAndStartNewUsers(int entry_index, ProfileEntryMetricSetDefinition entry_def, long delay, int number) {
        // create context
        for (int i = 0; i < number; i++) {
            UserContext user_context = entry_def.getProfileEntry().createUserContext(_config, ReplayMode.UNATTENDED);
            user_context.setReplayContext(_context);
            IVirtualUser user;
            if (entry_def.getProfileEntry().getITestcase() instanceof BrowserTestcase) { // Browser Support
                BrowserSpecification browser_spec = entry_def.getProfileEntry().getBrowserSpecification();
                if (browser_spec == null) { // If no browser_spec, just grab
                                            // default
                    browser_spec = new BrowserSpecification(BrowserConfigurationManager.getInstance().getDefaultBrowser());
                }
                if (entry_def.getProfileEntry().getITestcase() instanceof SteppedTestcase) {
                    user = new SteppedBrowserVirtualUser(_users, entry_def, // browser stepping
                            browser_spec, user_context, new ParameterProvider(_param_provider), _accumulator);
                } else {
                    throw new IllegalArgumentException("Unsupported testcase type: " + entry_def.getProfileEntry().getITestcase().getClass().getSimpleName());
                }
            } else { // HTTP Testcase
                // HTTP users receive the global state current at creation time. Later
                // setGlobalState calls affect only users created afterwards.
                user = new VirtualUser(_users, user_context, new ParameterProvider(_param_provider), entry_def, _accumulator, _global_state);
            }
            user_context.getNetworkContext().setContentSaveDelegate(new OptimizedSaveDelegate(user.getUserState(), _context));
            configureLogging(user, entry_def);
            _users.configureRepeatConroller(user, entry_index);
            user.setStartupDelay(delay);
            if (_connection_tracker != null)
                user.addVUEventListener(_connection_tracker.getListener());
            user.play(); // registers self with Users and starts according to
                         // given params
        }
    }

    /**
     * Gives archives to VUs until the configured count reaches zero. It creates one archived
     * business case per profile entry definition and reuses it for later VUs of that entry.
     */
    private void configureLogging(IVirtualUser user, ProfileEntryMetricSetDefinition entry_def) {
        if (_archive == null) // no archive requested
            return;
        if (_vus_to_archive == 0) // we have already enabled all VUs to archive
            return;
        ArchivedBC bc_archive = _bc_archives.get(entry_def);
        if (bc_archive == null) {
            bc_archive = _archive.createBC();
            _bc_archives.put(entry_def, bc_archive);
        }
        ArchivedVU vu_archive = bc_archive.createVU();
        user.setArchive(vu_archive);

        --_vus_to_archive;
    }

    /**
     * Only logs the call when debugging is on. The bytes are not stored.
     */
    @Override
    public void sendFile(byte[] bArray, String strFileName) throws IOException {
        if (_debug_sendFile) {
            Debug.log.out("LocalPlaybackEngine:sendFile() called with " + strFileName);
        }
    }

    @Override
    public void sendFile(SerializableFile content) throws IOException {
    }

    /**
     * Wraps the given path in a SerializableFile.
     */
    @Override
    public SerializableFile downloadFile(IFilePath path) throws IOException {
        return new SerializableFile(path);
    }

    /**
     * Returns an empty collection for any input.
     */
    @Override
    public Collection<FileMetaInfo> filterOutAvailableFiles(Collection<FileMetaInfo> files) {
        return Collections.emptyList();
    }

    @Override
    public synchronized void initializeUploadManager(UploadFileManager manager) throws IOException {
        _users.setFileContentProvider(manager.loadContentProvider());
    }

    /**
     * Status listeners receive the ordinal, not the enum, through the concurrent dispatcher.
     */
    private void setStatus(EngineStatus status) {
        _status = status;
        _listener.statusChanged(status.ordinal());
    }

    @Override
    public EngineStatus getStatus() {
        return _status;
    }

    @Override
    public DataBlock collectDiagnosticLog(int limit) throws IOException {
        return AgentApplication.collectDiagnosticLog(Debug.log, limit, true);
    }

    @Override
    public boolean resetDiagnosticLog(long expected_size) throws IOException {
        // Assumes Debug.log is a FileAndConsoleLogger. Any other logger type fails the cast.
        return ((FileAndConsoleLogger) Debug.log).resetLog(expected_size);
    }

    public void addPlaybackEngineStatusListener(PlaybackEngineStatusListener listener) {
        _listener_manger.addTarget(listener);
    }

    /**
     * Must be declared before _listener, which is built from it during field initialization.
     */
    private final MethodDispatcher _listener_manger = new ConcurrentMethodDispatcher(PlaybackEngineStatusListener.class);
    //
    // fire notifications to playback engine listeners //
    protected final PlaybackEngineStatusListener _listener = (PlaybackEngineStatusListener) MethodDispatcher.getImplementation(_listener_manger);

    /**
     * A soft reference, so the collector may clear it under memory pressure. getInstance then
     * creates a new engine.
     */
    private static Reference<LocalPlaybackEngine> INSTANCE;

    private VUConfigurationData _config;
    private ReplayContext _context;
    private VUMetricsAccumulator _accumulator;
    private LiveMetricsAccumulator _live_accumulator;

    private synchronized static LocalPlaybackEngine peekInstance() {
        LocalPlaybackEngine lpe = null;
        if (INSTANCE != null) {
            lpe = INSTANCE.get();
        }
        return lpe;
    }

    /**
     * Returns false when no engine exists. A LinkageError raised while checking the type is
     * treated as not remote.
     */
    public static boolean instanceIsRemoteEngine() {
        LocalPlaybackEngine engine = peekInstance();
        if (engine == null)
            return false;
        try { // RemotePlaybackEngine may be missing in some applications
            return (engine instanceof RemotePlaybackEngine);
        } catch (LinkageError noway) {
            return false;
        }
    }

    /**
     * Creates and registers the engine on first use with a default client socket factory.
     */
    public static synchronized LocalPlaybackEngine getInstance() throws RemoteException {
        LocalPlaybackEngine lpe = peekInstance();
        if (lpe == null) {
            lpe = new LocalPlaybackEngine(createDefaultRmiClientSocketFactory());
        }
        return lpe;
    }

    /**
     * Builds an engine that is never registered as the singleton. The call neither checks nor
     * replaces the existing instance.
     */
    public static synchronized LocalPlaybackEngine createMockInstance() throws RemoteException {
        return new LocalPlaybackEngine(createDefaultRmiClientSocketFactory(), true);
    }

    private static Version getVersionFromPlugin() {
        return SystemProperties.getInstance().getEngineVersion();
    }

    /**
     * Idle termination is not supported. Enabling is ignored, and the getters report disabled with
     * no duration.
     */
    @Override
    public void setIdleTermination(boolean enabled, Duration duration) {
        // no-op
    }

    @Override
    public Duration getIdleTerminationDuration() {
        return null;
    }

    @Override
    public boolean isIdleTerminationEnabled() {
        return false;
    }

    /**
     * Requires a configuration whose accumulator has a test summary accumulator.
     */
    private void resetErrorLimiter(int page_errors, int total_errors) {
        _accumulator.getTestSummaryAccumulator().resetErrorLimiter(page_errors, total_errors);
    }

    private void setGlobalState(IContextualUserState global_state) {
        _global_state = global_state;
    }

    /**
     * Runs browser auto-detection only when no browsers are configured. Each browser is then
     * wrapped in a specification.
     */
    @Override
    public List<BrowserSpecification> getSupportedBrowsers() throws RemoteException {
        if (BrowserConfigurationManager.getInstance().getBrowsers().size() == 0) {
            BrowserConfigurationManager.getInstance().autoDetect();
        }
        List<BrowserSpecification> browsers = new ArrayList<BrowserSpecification>();
        for (Browser browser : BrowserConfigurationManager.getInstance().getBrowsers()) {
            browsers.add(new BrowserSpecification(browser));
        }
        return browsers;
    }

    /**
     * params[0] names the command and later elements are its arguments. Example:
     * {"setMaximumCapacity", "250"} sets the HTTP cap to 250. Missing arguments raise
     * ArrayIndexOutOfBoundsException. Setting a global variable requires an earlier
     * setGlobalState. Unknown names raise IllegalArgumentException.
     */
    @Override
    public Object receiveCommand(Object[] params) throws RemoteException {
        if (params.length <= 0)
            throw new IllegalArgumentException("0 parameters.");
        if (COMMAND_RESET_ERROR_LIMITER.equals(params[0])) {
            resetErrorLimiter(getInt(params[1]), getInt(params[2]));
            return null;
        }
        if (COMMAND_SET_MAXIMUM_CAPACITY.equals(params[0])) {
            setMaximumCapacity(getInt(params[1]));
            return null;
        }
        if (COMMAND_SET_GLOBAL_STATE.equals(params[0])) {
            setGlobalState((IContextualUserState) params[1]);
            return null;
        }
        if (COMMAND_SET_GLOBAL_VARIABLE.equals(params[0])) {
            _global_state.setUserVariable((String) params[1], UserVariables.create((String) params[2]));
            return null;
        }
        if (COMMAND_RUN_GC.equals(params[0])) {
            System.gc();
            return null;
        }
        throw new IllegalArgumentException("Command not recognized.");
    }

    /**
     * Accepts an Integer or a decimal String. Any other type raises IllegalArgumentException, and
     * null raises NullPointerException.
     */
    private static int getInt(Object integer) {
        if (integer instanceof Integer)
            return (Integer) integer;
        if (integer instanceof String)
            return Integer.parseInt((String) integer);
        throw new IllegalArgumentException(integer.toString());
    }

    private int _live_sample_period = 2000;
    private VUSampler _sampler = null;
    private VUSampler _live_sampler = null;
    private final MostRecentSampleCache _mru_live_sample_cache = new MostRecentSampleCache();
    private final CachingLiveSampleReceiver _live_sample_cache = new CachingLiveSampleReceiver();
    /**
     * Built after both caches it wraps. It feeds the most-recent cache first and then the buffered
     * cache.
     */
    private final ReusableSampleCache _live_cache = new CompositeLiveSampleCache(_mru_live_sample_cache, _live_sample_cache);
    /**
     * Holds the queue for the current test run, or null when no test samples are pending.
     */
    private final AtomicReference<BlockingQueue<EngineSampleList>> _test_cache = new AtomicReference<BlockingQueue<EngineSampleList>>();
    /**
     * Replaced with an empty group on each stop(), so code that keeps a reference may hold a
     * stopped group.
     */
    private VUGroup _users = new VUGroup();
    private Random _random = new Random();
    private ParameterSetProvider _param_provider = null;
    private final iSystem _system;
    protected int _max_user_capacity = 0;
    protected int _max_real_user_capacity = 0;
    protected int _starting_user_capacity = 0;
    /**
     * Starts at the maximum so the first baseline recalculation always records real usage.
     */
    private long _baseline_memory = Long.MAX_VALUE;
    private int _baseline_physical_memory_used = 0;
    private long _total_memory = 0;
    private long _mem_available_for_vus; // in bytes
    /**
     * Percent CPU load treated as full load in capacity estimates.
     */
    private final static int DEFAULT_MAXIMUM_LOAD = 70;
    /**
     * Share of heap capacity the VUs may fill, counted from the baseline usage.
     */
    private final static float MEMORY_USAGE_LIMIT = 0.80f;
    /**
     * Percent of host memory at which browser capacity stops growing.
     */
    private final static int MAX_OS_MEMORY_PERCENT_USAGE = 60;
    /**
     * Average disk use in percent above which capacity stops growing.
     */
    private final static int MAX_DISK_PERCENT_USAGE = 80;
    private final static long DEFAULT_PER_USER_MEM_CONSUMPTION = 1000L; // in
                                                                        // bytes
    private volatile EngineStatus _status = EngineStatus.IDLE;
    private PriorityClass _previous_engine_process_priority = null;
    private ConnectionTracker _connection_tracker = null;
    private IContextualUserState _global_state;
    private SystemPerformanceMonitor _monitor = null;
    private SystemPerformanceMonitor _live_monitor = null;
    private final EngineCPUFilter _cpu_filter = new EngineCPUFilter(30);

    public static String RMI_SERVER_NAME = "WPEngine";
    private String _strName = "local";
    private ArchivedTest _archive = null;
    private HashMap<ProfileEntryMetricSetDefinition, ArchivedBC> _bc_archives = null;
    private int _vus_to_archive = 0;

    public static boolean _debug_add_user = DebugProperties.getDebugState("LocalPlaybackEngine.add_user");
    public static boolean _debug_metrics = DebugProperties.getDebugState("LocalPlaybackEngine.metrics");
    public static boolean _debug_sendFile = DebugProperties.getDebugState("LocalPlaybackEngine.sendFile");
    public static boolean _debug_dump_threads = DebugProperties.getDebugState("LocalPlaybackEngine.dump_threads");
    private final EngineClientSocketFactory _local_client_socket_factory;

    /**
     * The client factory uses the same preference triple as the server factory. Its read timeout
     * is the default agent timeout until a configuration changes it.
     */
    protected static EngineClientSocketFactory createDefaultRmiClientSocketFactory() {
        EngineClientSocketFactory factory = new EngineClientSocketFactory();
        factory.setPerformancePreferences(0, 2, 1);
        factory.setSocketTimeout(SystemProperties.getInstance().getDefaultAgentReadTimeout());
        return factory;
    }

    /**
     * Static initialization completes before any constructor runs, so the superclass call always
     * receives this factory with its preferences already set.
     */
    protected final static EngineServerSocketFactory LOCAL_SERVER_FACTORY = EngineServerSocketFactory.registerInstance(SystemProperties.getInstance().getEngineRMIAddress());
    static {
        LOCAL_SERVER_FACTORY.setPerformancePreferences(new int[] { 0, 2, 1 });
    }

    /**
     * Command names recognised by receiveCommand, compared with equals against params[0].
     */
    public static final String COMMAND_RESET_ERROR_LIMITER = "resetErrorLimiter";
    public static final String COMMAND_SET_MAXIMUM_CAPACITY = "setMaximumCapacity";
    public static final String COMMAND_SET_GLOBAL_STATE = "setGlobalState";
    public static final String COMMAND_RUN_GC = "runGC";
    public static final String COMMAND_SET_GLOBAL_VARIABLE = "setGlobalVariable";
}
