/*
 * Replays one testcase at a time through a single virtual user and records the run as a new replay
 * with its own load-test result. setTestcase binds the repository and testcase; play() calls
 * start() whenever no run is active, and start() prepares the testcase, names and attaches a
 * replay record for HTTP testcases, builds a one-entry load profile, result and metrics
 * accumulator, and creates the virtual user. Progress then comes back through the VUEventListener
 * callbacks, which update the volatile status flags and forward events to ReplayerListener and
 * TestcaseFactoryListener dispatchers. Stopping goes requestStop() → the group's stop → stop() →
 * finish(), which takes the last metrics sample and clears the per-run objects; when a testcase
 * builder exists, finish and the completion notices run later, on its updater.
 */
package com.dalvinia.analyzer.replay;

import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.net.ssl.ClientCertificateManager;
import com.aldelix.param.DataSet;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.HTTPTestCaseReplay;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.trainer.model.replay.NoTTG;
import com.aldelix.trainer.model.replay.ThinkTimeGenerator;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.analyzer.testvalidation.ReplayValidationFailure;
import com.dalvinia.analyzer.testvalidation.TestcasePreparation;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.NetworkSpeedSetting;
import com.dalvinia.net.NetworkSpeedSettingManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.browsers.BrowserType;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.ListObserver;

/**
 * This class replays a testcase.
 *
 */
public class Replayer implements VUEventListener, RepositoryListener, TestcaseFactory
{
    /**
     * This is how we guarantee that there's only one replayer
     */
    private Replayer()
    {
    }
    
    /**
     * Get trial status
     */
    public boolean isPlaying()
    {
        return _playing;
    }

    /**
     * Get trial status
     */
    public boolean isPaused()
    {
        return _paused;
    }

    /**
     * Get trial status
     */
    public boolean isStopped()
    {
        // Also reports stopped when no virtual user exists, that is before the first play and
        // after finish() clears it, even if _stopped is false.
        return _stopped || _vuser == null;
    }

    /**
     * Returns null when not playing, and also while playing a non-HTTP testcase, because start()
     * only creates _replay_testcase for HTTPTestCase.
     */
    public HTTPTestCase getCurrentTestcase()
    {
        HTTPTestCase testcase = null;
        if(isPlaying()) {
            testcase = getReplayTestcase();
        }
        return testcase;
    }

    public void addFactoryListener(TestcaseFactoryListener listener)
    {
        // _factory_listener is the dispatcher's proxy, so one call on it reaches every target
        // added here.
        _factory_listeners.addTarget(listener);
    }

    public void removeFactoryListener(TestcaseFactoryListener listener)
    {
        _factory_listeners.removeTarget(listener);
    }
    
    public void addTransactionListener(TransactionListener listener)
    {
        _transaction_listeners.addTarget(listener);
    }

    public void removeTransactionListener(TransactionListener listener)
    {
        _transaction_listeners.removeTarget(listener);
    }

    /**
     * Start the replayer thread.
     */
    private IVirtualUser start(ReplayMode mode)
            throws IOException, ReplayValidationFailure
    {
        // Usage is counted before preparation, so a run whose preparation throws
        // ReplayValidationFailure is still counted.
        logUsage();

        if(_debug_progress) {
            Debug.log.out("Replayer.start()");
        }

        // Before playing the test case, let's do some preparations
        TestcasePreparation.prepareForReplay(_testcase);

        // _stopped becomes false here, so later play() calls resume this virtual user instead of
        // calling start() again, until finish() sets it back to true.
        _playing = true;
        _stopped = false;
        _stopped_by_user = false;

        // Stays null for non-HTTP testcases; the debug line and testcaseStarted then receive no
        // replay name or testcase.
        String new_name = null;
        _replay = null;
        _replay_testcase = null;
        if(_testcase instanceof HTTPTestCase) {
            HTTPTestCase testcase = (HTTPTestCase) _testcase;

            // Create the new replayed testcase based on the original
            String new_name_base = DateUtil.toTimeDateString(new Date()) + " "
                                   + TextFactory.getText("replay");

            // Unique name search: if the base name and "base [2]" both exist, count goes 2 then 3
            // and the name is "base [3]"; the first suffix used is [2], never [1].
            new_name = new_name_base;
            // If the testcase already exists then generate a unique name
            // for it!
            int count = 1;
            while(testcase.replayExists(new_name)) {
                ++count;
                new_name = new_name_base + " [" + count + "]";
            }

            _replay_testcase = new HTTPTestCase(new_name);
            // Copy over the original item's duration goal
            _replay_testcase.setDefaultDurationGoal(testcase.getDefaultDurationGoal());
            // addReplay returns the replay record attached to the original testcase; its result is
            // set below, once the LoadtestResult exists.
            _replay = testcase.addReplay(_replay_testcase);
            // Cleared so getLastCompletedPage does not report a page from the previous run.
            _last_completed_page = null;
        }

        // The single profile entry carries the current think-time generator and network speed;
        // play() sets the think-time generator again on the user context after start() returns.
        LoadProfileEntry profileentry = new LoadProfileEntry(_testcase);
        profileentry.setThinkTimeGenerator(_ttg);
        profileentry.setSpeed(_network_speed);
        
        BrowserSpecification browser_spec = _browser_spec;
        // _browser_spec starts as Chrome, so this default is only used after
        // setBrowserSpecification(null).
        if (browser_spec == null)
        {
        	// Use the default browser
            browser_spec = new BrowserSpecification (BrowserConfigurationManager.getInstance().getDefaultBrowser());
        }

        // getProvider() may build a new ParameterProvider here, depending on the dataset-state
        // setting and dataset modification times.
        LoadProfile load_profile = LoadProfile.prepareSingleEntryProfile("replay profile", profileentry,
                getProvider().getParameterSetProvider());
        load_profile.setDefaultBrowserSpec(browser_spec);
        load_profile.prepareForTest();
        // A new result per run; getResult() keeps returning it after the run finishes, until the
        // next start().
        _results = new LoadtestResult(load_profile);

        if(_replay != null) {
            _replay.setResult(_results);
        }

        UserContext context = profileentry.createUserContext(null, mode);
        context.setReplayContext(new ReplayContext());
        // Temporary play mode; play() replaces it with _play_mode right after start() returns.
        context.setPlayMode(PlayMode.DEFAULT_MODE_REPLAY_INTERACTIVE);

        VUGroup vugroup = new VUGroup();
        // Content for file uploads comes from the upload files the load profile uses in the
        // current repository.
        vugroup.setFileContentProvider(UploadFileManager.findFileUsages(load_profile, _repository)
                .loadContentProvider());
        
        _vugroup = vugroup; 

        // Metrics from the virtual user accumulate here; collectSample() samples them when the run
        // finishes.
        _accumulator = new VUMetricsAccumulator(
                new VUConfigurationData(_results), context.getReplayContext(), null);
  
        // For replay, the profile entry metric set definition is the first definition in the results definition's
        // entries array; that's because we only have one profile entry for the replay:
        ProfileEntryMetricSetDefinition profile_entry_setdef = (ProfileEntryMetricSetDefinition)_results.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(0);

        if (_testcase instanceof HTTPTestCase)
        {
        	// Without an override, the virtual user gets a synthetic state holding
        	// $current_loadtest_name; an override set by overrideUserStateImplementation replaces
        	// it.
        	if (_overridden_user_state_implementation == null)
        	{
                _vuser = new VirtualUser(_vugroup, context, getProvider(), profile_entry_setdef, _accumulator, constructGlobalConstants());
            }
        	else
        	{
                _vuser = new VirtualUser(_vugroup, context, getProvider(), profile_entry_setdef, _accumulator, _overridden_user_state_implementation);
        	}
        }
        else if (_testcase instanceof SteppedTestcase)
        {
            // Stepped browser testcases use the browser chosen on the profile entry; no testcase
            // builder is created for them.
            _vuser = new SteppedBrowserVirtualUser(_vugroup, profile_entry_setdef, profileentry.getBrowserSpecification(), context, getProvider(), _accumulator);
        }
        
        // Bound to this run's virtual user; getReplayErrors() reads it until finish() sets it to
        // null.
        _errors = new ReplayErrorCapture(_vuser);
        // This registration delivers started, paused, pageEnded, bcEnded and stop; stop() removes
        // it so no callbacks arrive after the run ends.
        _vuser.addVUEventListener(this);

        // Ensure that any threads spawned by the virtual user
        // are daemon threads.
        _vugroup._threads.setDaemon(true);

        // Listeners hear aboutToStartReplay before the builder exists and before the start time is
        // set.
        _listener.aboutToStartReplay();

        // Only HTTP virtual users get a builder, which records into _replay_testcase; stop()
        // defers cleanup onto its updater.
        if(_vuser instanceof VirtualUser) {
            // Create testcase builder
            _testcase_builder = new VUTestcaseBuilder((VirtualUser)_vuser, _replay_testcase);
        }

        // One timestamp for both result and accumulator, so collectSample() measures its duration
        // from the same origin.
        long start_time = System.currentTimeMillis();
        _results.setStartTime(start_time);
        _accumulator.setStartTime(start_time);

        if(_debug_progress) {
            Debug.log.out("Replayer.start() - ready to replay testase " + new_name);
        }
        // Factory listeners receive the replay testcase being built, which is null for stepped
        // browser testcases.
        _factory_listener.testcaseStarted(this, _replay_testcase);

        return _vuser;
    }

    /**
     * Log usage of current replay
     */
    private void logUsage()
    {
        if(_usage_logging_enabled) {
            // Browser testcases and other testcases have separate replay counters; replays whose
            // testcase has a human-authored data source add one more count.
            if(_testcase instanceof BrowserTestcase) {
                UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_RB);
            }
            else {
                UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY);
            }
            if(_testcase.hasDataSourceAuthor(HumanDataSourceAuthor.class)) {
                UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_WITH_DATASET);
            }
        }
    }

    /**
     * For testing only
     * @param enable if true then full usage logging logic will be used; set to
     *               false during testing to turn off logging
     */
    public void setUsageLoggingEnabled(boolean enable)
    {
        _usage_logging_enabled = enable;
    }

    /**
     * Start the replayer thread.
     */
    public void play() throws IOException, ReplayValidationFailure
    {
        if(_debug_progress) {
            Debug.log.out("Replayer.play()");
        }

        // Builds a new run only when none is active; otherwise this resumes the existing virtual
        // user, for example after pause().
        if(_stopped || _vuser == null) {
            _vuser = start(_replay_mode);
        }
        // Fast mode swaps in NoTTG, which drops think times; it is applied on every play, so
        // toggling fast mode between pause and resume takes effect.
        if(_fast_mode) {
            _vuser.getUserContext().setThinkTimeGenerator(new NoTTG());
        }
        else {
            _vuser.getUserContext().setThinkTimeGenerator(_ttg);
        }
        // Hands the modified context back to the virtual user after its think-time generator
        // changed.
        _vuser.setUserContext(_vuser.getUserContext());
        // Replaces the interactive mode set in start() with the mode chosen through setPlayMode
        // (SINGLE_URL by default).
        _vuser.getUserContext().setPlayMode(_play_mode);
        if(isPaused()) {
            // Cleared here as well as in started(); _paused becomes true only from the virtual
            // user's paused() callback.
            _paused = false;
        }
        // When a tabber is present it sends Alt+Tab on every play except the first.
        if(_tabber != null) {
            _tabber.execute();
        }

        _vuser.play();
    }

    /**
     * Pause the replayer
     */
    public void pause()
    {
        if(_debug_progress) {
            Debug.log.out("Replayer.pause()");
        }
        
        // Pausing works by switching to SINGLE_URL and cutting the current think time short;
        // isPaused() turns true only when the virtual user reports paused().
        _vuser.getUserContext().setPlayMode(PlayMode.SINGLE_URL);
        _vuser.abortThinkTime();
    }

    /**
     * Stop the Replayer virtual user.  NOTE: this does NOT block until the user
     * has actually stopped, but asyncrhonously notifies the listener when it
     * the action completes.
     */
    public void requestStop()
    {
    	if (_debug_progress)
    	{
    		Debug.log.out("Replayer.requestStop()");
    	}
    	
    	// No-op when nothing is running, so repeated stop requests are harmless.
    	if (_stopped || _vuser == null)
    	{
    		return;
    	}
    	
    	// Only asks the group to stop; the cleanup happens later in stop() when the virtual user
    	// reports it.
    	_vugroup.initiateStop();
    }

    private void finish(long end_time)
    {
        // The final sample is taken before the per-run objects are cleared, since collectSample
        // needs _results and _accumulator.
        collectSample(end_time);

        _results.setStopTime(end_time);
        _playing = false;
        _paused = false;
        _stopped = true;

        // The group, virtual user and error capture are dropped, so isStopped() becomes true and
        // the next play() calls start().
        _vugroup = null;
        _vuser = null;
        _errors = null;

        // The builder's updater is disposed after finish's other work; finish itself may be
        // running as an update scheduled on that updater.
        if(_testcase_builder != null) {
            _testcase_builder.getUpdater().dispose();
        }
        _testcase_builder = null;
    }

    public void collectSample(long end_time)
    {
        // Duration is measured from the result's start time, e.g. start 1,000 ms and end 6,000 ms
        // give a 5,000 ms sample.
        long duration = end_time - _results.getStartTime();
        VUSampler sampler = new VUSampler(duration, _accumulator);
        EngineSampleList samples = sampler.sampleNow(duration);
        // Lock against MetricStorageService while we're making this addition
        synchronized(MetricStorageService.getModificationLock()) {
            samples.addSamplesToMetricSets(_results.getMetricSetMap());
        }
    }

    /**
     * Determine if the replay should operate in Fast Mode
     */
    public void setFastMode(boolean fast)
    {
        _fast_mode = fast;
    }

    /**
     * Set the replay model: single-page or interactive.
     */
    public void setReplayMode(ReplayMode mode)
    {
        // Read only by start(), so a change affects the next run, not the current one.
        _replay_mode = mode;
    }

    /**
     * Retrieve the current virtual user
     */
    public IVirtualUser getVirtualUser()
    {
        return _vuser;
    }

    /**
     * Set the current trial and test case
     *
     * <p>
     * Setting a testcase with a different repository also accomplishes the
     * following:
     * <ul>
     *  <li>removal of this class as a listener from the prior repository if one exists</li>
     *  <li>addition of this class as a listener for the new repository</li>
     * </ul>
     * </p>
     */
    public void setTestcase(Repository repository, ITestcase testcase)
    {
    	// Runs before _testcase is assigned, so setRepository compares the new testcase against
    	// the previous one.
    	setRepository(repository, testcase);
        _testcase = testcase;
    }

    private void setRepository(Repository repository, Object testcase)
    {
    	// Identity comparison: listener registration moves only when a different repository object
    	// is given.
    	if(_repository != repository)
    	{
    		if (_repository != null) 
    		{
    			_repository.removeRepositoryListener(this);
    		}
    		// The new repository is dereferenced here and below, so it must not be null.
    		repository.addRepositoryListener(this);
    	}



    	if(_debug_progress) 
    	{
    		Debug.log.out("Replayer.setTestcase() - " + repository.getFilePath() + " " +
    				testcase);
    	}
    	// Either a new repository or a new testcase invalidates the provider and reloads the
    	// client certificate datasets.
    	if(repository != _repository || testcase != _testcase) 
    	{
    		// Ensure that the next time the parameter provider is accessed that a new one
    		// will be constructed from the new testcase or repository
    		_provider = null;

    		// New repository has been assigned so cause client certificate manager
    		// to refresh its cached identities
    		ClientCertificateManager.getInstance().setDatasets(
    				repository.getDatasetList());
    	}
    	_repository = repository;
    }
    
    public ITestcase getTestcase()
    {
        return _testcase;
    }

    public Repository getRepository()
    {
        return _repository;
    }

    public LoadtestResult getResult()
    {
        return _results;
    }

    private ParameterProvider getProvider()
    {
        // A new provider is built when none exists, on every call while remembering dataset state
        // is disabled, or when a dataset changed since the last build.
        if(_provider == null || !SystemProperties.getInstance()
                .isRememberDatasetStateEnabled() || isProviderRefreshRequired()) {
            // The false argument is commented as "begin at begin".
            _provider = new ParameterProvider(new ParameterSetProvider(_repository
                    .getDatasetList(), /* begin at begin */false));
            _last_provider_refresh = System.currentTimeMillis();
        }
        return _provider;
    }

    private boolean isProviderRefreshRequired()
    {
        for(DataSet set : _repository.getDatasetList()) {
            // Example: last refresh at 100 and a dataset modified at 150 gives true, so
            // getProvider() rebuilds.
            if(set.getLastModified() > _last_provider_refresh) {
                return true;
            }
        }
        return false;
    }

    public void resetParameterProvider()
    {
        // The next getProvider() call builds a fresh provider.
        _provider = null;
    }

    public HTTPTestCase getReplayTestcase()
    {
        return _replay_testcase;
    }

    public HTTPTestCaseReplay getReplay()
    {
        return _replay;
    }

    public boolean isThinking()
    {
        // No virtual user means no run, so nothing is thinking.
        if(_vuser == null) {
            return false;
        }
        return _vuser.isThinking();
    }

    /**
     * Add the listener as being interested in replayer events.
     */
    public void addReplayerListener(ReplayerListener listener)
    {
        _listener_manger.addTarget(listener);
    }

    /**
     * Remove the listener as being interested in replayer events.
     */
    public void removeReplayerListener(ReplayerListener listener)
    {
        _listener_manger.removeTarget(listener);
    }


    // VUEventListener implementation
    public void bcStarted()
    {
        // Do nothing
    }

    public void loopStarted()
    {
        // Do nothing
    }

    public void pageStarted(Object id)
    {
        // do nothing
    }
    
    public void started()
    {
        if(_debug_progress) {
            Debug.log.out("Replayer.started()");
        }

        // The virtual user has resumed or started, so any earlier paused state is over.
        _paused = false;
        _listener.replayStarted();
    }
    
    public void paused()
    {
        if(_debug_progress) {
            Debug.log.out("Replayer.paused()");
        }

        _paused = true;
        _listener.replayPaused();
    }

    public void stop()
    {
        // After finish() has cleared the virtual user, further calls return at once.
        if(_vuser == null) {
            return;
        }

        if(_debug_progress) {
            Debug.log.out("Replayer.stopped()");
        }

        // Notify the system to collect the testcase and then notify the
        // replay when it is complete.

        final long end_time = System.currentTimeMillis();
        _vuser.removeVUEventListener(this);

        if (_testcase_builder != null) {
            // With a builder, finish and all completion notices are deferred to an update on the
            // builder's updater, which supplies the HTTPTestCase passed to testcaseCompleted.
            _testcase_builder.getUpdater().scheduleUpdate(new TestcaseUpdate(null) {
                @Override
                public void update(HTTPTestCase testcase)
                {
                    // Notify the factory that we're done!
                    finish(end_time);

                    // Sometimes a race condition exists where the replayer
                    // shuts down and then cleans up before the metric storage
                    // service can notify all the results listeners on an empty
                    // sample. Let's use the flusher to wait on all samples
                    // processed so far (incl. this empty one) to be flushed
                    // before continuing.
                    try {
                        // Waits at most 30 seconds; false means the wait timed out, and the replay
                        // still completes.
                        boolean flushed = MetricStorageService.getFlusher()
                          .finish(30L, TimeUnit.SECONDS);
                        if (!flushed)
                            Debug.log.out("Replayer.stopped - MetricStorageService taking too long to flush sample notification events (waited 30 seconds)");
                    } catch (InterruptedException ie) {
                        Debug.log.out("Replayer.stopped - interrupted while waiting for MetricStorageService to flush", ie);
                    }

                    // Order is finish, flush, testcaseCompleted, then replayStopped.
                    _factory_listener.testcaseCompleted(Replayer.this, testcase);
                    
                    // Notify the listener that we are finished.
                    _listener.replayStopped();
                }
            });
        }
        else {
            // Without a builder (stepped browser testcases) cleanup and notice are immediate, and
            // testcaseCompleted is not sent.
            finish(end_time);
            _listener.replayStopped();
        }
    }

    public void thinking(boolean thinking)
    {
        _listener.isThinking(thinking);
    }

    public void loopEnded(boolean complete)
    {
    }

    public void pageEnded(Object id, boolean complete)
    {
        if (_debug_progress)
        {
            Debug.log.out("Replayer.pageEnded()");
        }

        // Kept so getLastCompletedPage() reports the last page finished in this run.
        _last_completed_page = id;
        _listener.pageCompleted(id);
    }

    public void errorRecorded(Error error)
    {
        // Do nothing
    }

    // TransactionListener implementation -- simple message pass-thrus
    public void requestStarted(HttpTransaction txn,
                               ChannelConnectionHandler handler)
    {
        // Forwards to every transaction listener added through addTransactionListener.
        _transaction_listener.requestStarted(txn, handler);
    }
    
    public void requestCompleted(HttpTransaction txn,
                                 ChannelConnectionHandler handler)
    {
        _transaction_listener.requestCompleted(txn, handler);
    }
    
    public void responseStarted(HttpTransaction txn,
                                ChannelConnectionHandler handler)
    {
        _transaction_listener.responseStarted(txn, handler);
    }
    
    public void responseCompleted(HttpTransaction txn,
                                  ChannelConnectionHandler handler)
    {
        _transaction_listener.responseCompleted(txn, handler);
    }
    
    public void transactionRestartedForCAN(HttpTransaction txn,
                                           ChannelConnectionHandler handler)
    {
        _transaction_listener.transactionRestartedForCAN(txn, handler);
    }
    
    public void transactionFailure(HttpTransaction txn,
                                   ChannelConnectionHandler handler,
                                   Error error)
    {
        _transaction_listener.transactionFailure(txn, handler, error);
    }
    
    public void connectionInitiated(ChannelConnectionHandler handler)
    {
    }
    
    public void connectionOpened(ChannelConnectionHandler handler)
    {
        if (_debug_progress)
        {
            Debug.log.out("Replayer.connectionOpened()");
        }
    }
    
    public void connectionClosed(ChannelConnectionHandler handler, Error error)
    {
        if (_debug_progress)
        {
            Debug.log.out("Replayer.connectionClosed()");
        }
    }

    public void bcEnded(boolean complete)
    {
        if(_debug_progress) {
            Debug.log.out("Replayer.bcEnded()");
        }

        if(_usage_logging_enabled) {
            if(getInstance().getVirtualUser() instanceof VirtualUser) {
                // Success counts for HTTP replays only when the business case completed and the
                // replay result holds no errors, or when no replay record exists.
                if(complete && (_replay == null || _replay.getResult().getErrors().size() == 0)) {
                    UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_SUCCESS);
                }
            }
            else if(getInstance().getVirtualUser() instanceof SteppedBrowserVirtualUser) {
                // Stepped browser replays count success by the errors on the virtual user's own
                // replay.
                if(((SteppedBrowserVirtualUser)getInstance().getVirtualUser())
                        .getReplay().getErrors().size() == 0) {
                    UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount(SessionLog.FEATURE_REPLAY_RB_SUCCESS);
                }
            }
        }

        // For HTTP virtual users, the end of the business case ends the replay; an incomplete end
        // is recorded as a stop by the user.
        if(_vuser instanceof VirtualUser) {
            _stopped_by_user = !complete;
            requestStop();
        }
    }

    /**
     * Tells if the last replay was stopped before it completed (by the user's Stop).
     */
    public boolean wasStoppedByUser()
    {
        return _stopped_by_user;
    }

    /**
     * Set the play mode -- used during replay
     */
    public void setPlayMode(PlayMode mode)
    {
        _play_mode = mode;
        // Also applied to a running virtual user, so the change takes effect mid-replay.
        if(_vuser != null) {
            _vuser.getUserContext().setPlayMode(mode);
        }
    }

    /**
     * Set the speed setting -- used during replay
     */
    public void setNetworkSpeed(NetworkSpeedSetting setting)
    {
        _network_speed = setting;
        // Applied live as the incoming bandwidth limit; start() also gives the setting to the next
        // run's profile entry.
        if(_vuser != null) {
            _vuser.getUserContext().getNetworkContext().setIncomingBandwidthLimit(_network_speed);
        }
    }

    public void setThinkTimeGenerator(ThinkTimeGenerator setting)
    {
        // Used by the next play() call unless fast mode is on.
        _ttg = setting;
    }

    public void overrideUserStateImplementation(UserState impl)
    {
    	// Read by start(); it replaces the global-constant user state for HTTP virtual users
    	// created afterwards.
    	_overridden_user_state_implementation = impl;
    }
    
	public Object getLastCompletedPage()
	{
		return _last_completed_page;
	}

	public void itemAdded(Repository repo, Object item)
	{
        // A dataset added or removed drops the provider so the next getProvider() rebuilds it from
        // the current dataset list.
        if(item instanceof DataSet) {
            resetParameterProvider();
        }
	}
	
	public void itemRemoved(Repository repo, Object item)
	{
        if(item instanceof DataSet) {
            resetParameterProvider();
        }
	}
    
    private IContextualUserState constructGlobalConstants() {
        // The current date and time, in the default locale's date-time format, becomes
        // $current_loadtest_name for the replay.
        String loadtest_name = DateFormat.getDateTimeInstance().format(new Date());
        ContextualUserStateFacade state = new ContextualUserStateFacade(new SyntheticUserState());

        state.setUserVariable("$current_loadtest_name", loadtest_name);

        return state;
   }
        
    
    public void setBrowserSpecification(BrowserSpecification browser_spec)
    {
        _browser_spec = browser_spec;
    }

    /**
     * The listener for replayer events
     */
    private MethodDispatcher _listener_manger = new MethodDispatcher(ReplayerListener.class);
    /**
     * Instance field initializers run in textual order, so _listener_manger must stay declared
     * above this line or null would be passed here.
     */
    protected ReplayerListener _listener = (ReplayerListener)
            MethodDispatcher.getImplementation(_listener_manger);

    /** Only allow one instance of this class to be created. */
    private static Replayer REPLAYER_INSTANCE = null;
    /**
     * Synchronized lazy creation; the repository-list observer is added once, together with the
     * shared instance.
     */
    public static synchronized Replayer getInstance()
    {
        if(REPLAYER_INSTANCE == null) {
            REPLAYER_INSTANCE = new Replayer();
            RepositoryManager.getInstance().getRepositoryList().addObserver(
                    new ListObserver() {

                        public void error(List list, String s, int type)
                        { }

                        public void elementsRetained(List list, Collection collection)
                        { }

                        public void elementsRemoved(List list, Collection collection)
                        { }

                        public void elementsRemoved(List list)
                        { }

                        public void elementsAdded(List list, int start_index, int num_added)
                        { }

                        public void elementReplaced(List list, int index)
                        { }

                        public void elementRemoved(List list, Object element, int index)
                        {
                            // Identity check: removing the repository the replayer uses clears it
                            // and stops any running replay.
                            if(element == REPLAYER_INSTANCE._repository) {
                                REPLAYER_INSTANCE._repository = null;
                                REPLAYER_INSTANCE.requestStop();
                            }
                        }
                    });

        }
        return REPLAYER_INSTANCE;
    }
    
    // For testing only
    public static Replayer createTestReplayer()
    {
        // Returns a separate instance with no repository-list observer.
        return new Replayer();
    }

    public List<Error> getReplayErrors()
    {
        // _errors is null before the first start() and after finish().
        return _errors.getErrors();
    }

    private final MethodDispatcher _factory_listeners
            = new ConcurrentMethodDispatcher(TestcaseFactoryListener.class);
    /**
     * Proxy over _factory_listeners; testcaseStarted and testcaseCompleted go through it to every
     * registered listener.
     */
    private final TestcaseFactoryListener _factory_listener
            = (TestcaseFactoryListener)MethodDispatcher.getImplementation(
                    _factory_listeners);

    /**
     * Volatile because the repository-list observer may clear it from whichever thread removes the
     * repository.
     */
    volatile Repository _repository;
    private ITestcase _testcase; // the testcase from the repository
    private HTTPTestCase _replay_testcase; // the testcase which we're creating
    private HTTPTestCaseReplay _replay;
    private NetworkSpeedSetting _network_speed
            = NetworkSpeedSettingManager.getInstance().getReplayDefaultSetting();
    private ThinkTimeGenerator _ttg = ThinkTimeGenerator.getDefaultGenerator();

    // Replayer configuration
    volatile boolean _playing = false;
    volatile boolean _paused = false;
    /**
     * Starts true so the first play() calls start().
     */
    volatile boolean _stopped = true;
    volatile boolean _stopped_by_user = false;
    private boolean _fast_mode = false;
    private ReplayMode _replay_mode = ReplayMode.INTERACTIVE;
    private Object _last_completed_page = null;
    /**
     * SINGLE_URL is the default play mode that play() applies to each run.
     */
    private PlayMode _play_mode = PlayMode.SINGLE_URL;
    private IVirtualUser _vuser = null;
    VUGroup _vugroup = null;  //TODO refactor
    private BrowserSpecification _browser_spec = new BrowserSpecification (BrowserType.Chrome);
    private UserState _overridden_user_state_implementation = null;
    
    private ParameterProvider _provider;
    private long _last_provider_refresh;
    /**
     * Static and read once from the "Replayer.progress" debug property; it gates every progress
     * log line in this class.
     */
    public static boolean _debug_progress = DebugProperties.getDebugState(
            "Replayer.progress");
    private LoadtestResult _results;
    private ReplayErrorCapture _errors;
    private VUTestcaseBuilder _testcase_builder;
    private VUMetricsAccumulator _accumulator;
    
    private final MethodDispatcher _transaction_listeners
            = new ConcurrentMethodDispatcher(TransactionListener.class);
    private final TransactionListener _transaction_listener 
            = (TransactionListener)MethodDispatcher.getImplementation(
                    _transaction_listeners);

    private boolean _usage_logging_enabled = true;
    /**
     * Only ever null in this class, so play() skips the tabber unless it is assigned elsewhere.
     */
    private PrePlayAltTabber _tabber = null;

    /**
     * First execute() only clears _first; each later call sends Alt+Tab with 20 ms pauses, and any
     * exception, such as Robot failing to start without a display, is logged, not thrown.
     */
    class PrePlayAltTabber
    {
        public void execute()
        {
            if(_first) {
                _first = false;
            }
            else {
                try {
                    // Send Alt+Tab to switch window focus
                    Robot robot = new Robot();
                    robot.keyPress(KeyEvent.VK_ALT);
                    robot.keyPress(KeyEvent.VK_TAB);
                    robot.delay(20);
                    robot.keyRelease(KeyEvent.VK_TAB);
                    robot.keyRelease(KeyEvent.VK_ALT);
                    robot.delay(20);
                }
                catch(Exception e) {
                    Debug.log.out("SteppedBrowserVirtualUser$PrePlayExecutor.execute()",
                            e);
                }
            }
        }
        private boolean _first = true;
    }

}
