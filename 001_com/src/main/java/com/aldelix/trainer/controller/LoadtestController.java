package com.aldelix.trainer.controller;

import com.amazonaws.services.ec2.model.Image;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.VUConfigurationData;
import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.aldelix.trainer.controller.engines.amazon.Ec2Controller;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.trainer.model.testplan.ISteppedLiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanBridge;
import com.aldelix.trainer.server.ParametricUserDistributor;
import com.aldelix.trainer.server.distributions.EngineAndTestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UtilizationTests;
import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.collection.VUSampler;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.ReplayMode;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.realbrowsers.model.SteppedBrowserVirtualUser;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.model.TestcaseType;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.ReplayContext;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.trainer.playback.VirtualUser;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs a load test of a load profile on this machine: it follows the profile's test plan, about
 * once a second, moving the number of virtual users to the plan's levels and sharing them among
 * the profile's entries by their weights ({@link ParametricUserDistributor}); each user plays
 * its test case again when it ends, until the test stops. Every sample period the metrics the
 * users measured are sampled into the test's {@link LoadtestResult}; when the test has ended,
 * the result goes to the repository.
 * <p/>
 * A test stops gracefully ({@link #endTest()}: the users finish the test case they play) when
 * its plan or duration ends, or is halted ({@link #halt()}: the users stop at once).
 */
public class LoadtestController implements ISteppedTestPlanBridge, ILiveTestPlanListener
{
	public static final int STATUS_IDLE = 0;
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_INITIALIZING = 2;
	public static final int STATUS_STOPPING = 3;

	public static synchronized LoadtestController getInstance()
	{
		if (_instance == null)
			_instance = new LoadtestController();
		return _instance;
	}

	private LoadtestController()
	{
	}

	/**
	 * Starts a test of the profile; its result goes to the repository when the test has ended.
	 *
	 * @throws IllegalStateException if a test is running, or the profile is not ready for a test
	 */
	public void startTest(LoadProfile profile, Repository repository)
	{
		synchronized (this)
		{
			if (_status != STATUS_IDLE)
				throw new IllegalStateException("LoadtestController.startTest() - a load test is running");
			profile.prepareForTest();
			_status = STATUS_INITIALIZING;
		}
		try
		{
			initialize(profile, repository);
		}
		catch (RuntimeException e)
		{
			synchronized (this)
			{
				_status = STATUS_IDLE;
			}
			throw e;
		}
		Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
				runTest();
			}
		}, "Load test: " + profile.getName());
		thread.setDaemon(true);
		thread.start();
	}

	private void initialize(LoadProfile profile, Repository repository)
	{
		_profile = profile;
		_repository = repository;
		_result = new LoadtestResult(profile);
		_context = new ReplayContext();
		_accumulator = new VUMetricsAccumulator(new VUConfigurationData(_result), _context, null);
		_sampler = new VUSampler(profile.getSamplePeriod(), _accumulator);
		_group = new VUGroup();
		_group.setFileContentProvider(UploadFileManager.findFileUsages(profile, repository).loadContentProvider());
		ParameterSetProvider datasets = profile.getParameterSetProvider();
		if (datasets == null)
			datasets = new ParameterSetProvider(repository.getDatasetList(), false);
		_param_provider = datasets;
		_global_state = createGlobalState();
		List<LoadProfileEntry> entries = profile.getEntries();
		_entry_defs = new ProfileEntryMetricSetDefinition[entries.size()];
		_weights = new int[entries.size()];
		_users = new ArrayList<List<IVirtualUser>>();
		for (int i = 0; i < entries.size(); i++)
		{
			_entry_defs[i] = (ProfileEntryMetricSetDefinition) _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions().get(i);
			_weights[i] = entries.get(i).getWeight();
			_users.add(new ArrayList<IVirtualUser>());
		}
		_plan_step = profile.getTestPlan().createTestPlan();
		_ramp_from = 0;
		_ramp_to = 0;
		_ramp_ms = 0;
	}

	private IContextualUserState createGlobalState()
	{
		ContextualUserStateFacade state = new ContextualUserStateFacade(new SyntheticUserState());
		state.setUserVariable("$current_loadtest_name", DateFormat.getDateTimeInstance().format(new Date()));
		return state;
	}

	/**
	 * The test's thread: follows the plan, keeps the users at its level and samples the metrics
	 * until the users have stopped; then ends the result and hands it to the repository.
	 */
	private void runTest()
	{
		long start = System.currentTimeMillis();
		_start_time = start;
		_accumulator.setStartTime(start);
		_result.setStartTime(start);
		synchronized (this)
		{
			_status = STATUS_RUNNING;
		}
		Debug.log.out("LoadtestController.runTest() - started " + _profile.getName());
		long next_step = start;
		long next_sample = start + _profile.getSamplePeriod();
		try
		{
			while (true)
			{
				long now = System.currentTimeMillis();
				if (now >= next_sample)
				{
					takeSample(now);
					next_sample += _profile.getSamplePeriod();
				}
				synchronized (this)
				{
					if (_status == STATUS_RUNNING)
					{
						if (getTimeIntoTest() >= _profile.getTotalDuration())
							endTest();
						else if (now >= next_step)
						{
							if (_plan_step != null)
								_plan_step = _plan_step.performTestActions(this, this);
							next_step += PLAN_STEP_PERIOD;
						}
					}
					if (_status == STATUS_RUNNING)
						adjustUsersToPlan(now);
					else if (getActiveUsers() == 0)
						break;
					wait(Math.max(1, Math.min(USER_CHECK_PERIOD, next_sample - System.currentTimeMillis())));
				}
			}
		}
		catch (InterruptedException e)
		{
			Debug.log.out("LoadtestController.runTest() - interrupted", e);
		}
		catch (RuntimeException e)
		{
			Debug.log.out("LoadtestController.runTest() - " + _profile.getName(), e);
			halt();
		}
		finishTest();
	}

	private void takeSample(long now)
	{
		EngineSampleList samples = _sampler.sampleNow(now - _start_time);
		synchronized (MetricStorageService.getModificationLock())
		{
			samples.addSamplesToMetricSets(_result.getMetricSetMap());
		}
	}

	private void finishTest()
	{
		long end = System.currentTimeMillis();
		takeSample(end);
		_result.setStopTime(end);
		_repository.addTestResult(_result);
		Debug.log.out("LoadtestController.finishTest() - " + _profile.getName() + " ended after " + _result.getDuration() + "ms");
		synchronized (this)
		{
			_plan_step = null;
			_status = STATUS_IDLE;
			notifyAll();
		}
	}

	/**
	 * Starts or stops users so that the number playing is the level the plan ramps to now,
	 * sharing new users among the entries by their weights.
	 */
	private void adjustUsersToPlan(long now)
	{
		long target = _ramp_to;
		if (_ramp_ms > 0 && now - _ramp_start < _ramp_ms)
			target = _ramp_from + (_ramp_to - _ramp_from) * (now - _ramp_start) / _ramp_ms;
		int active = getActiveUsers();
		if (target > active)
		{
			UserDistributionMap existing = new UserDistributionMap(new int[] { 0 }, _weights);
			for (int i = 0; i < _users.size(); i++)
				existing.addUsers(_users.get(i).size(), new EngineAndTestcaseIndex(0, i));
			UserDistributionMap added = DISTRIBUTOR.distributeUsers(new UserDistributionParameters(existing, (int) (target - active))).getDistribution();
			for (int i = 0; i < _users.size(); i++)
			{
				for (int j = added.getUsers(0, i); j > 0; j--)
					startUser(i);
			}
		}
		else if (target < active)
		{
			for (long n = active - target; n > 0; n--)
			{
				for (int i = _users.size() - 1; i >= 0; i--)
				{
					List<IVirtualUser> users = _users.get(i);
					if (!users.isEmpty())
					{
						IVirtualUser user = users.remove(users.size() - 1);
						if (user instanceof VirtualUser)
							((VirtualUser) user).requestStop();
						break;
					}
				}
			}
		}
	}

	private void startUser(final int entry_index)
	{
		ProfileEntryMetricSetDefinition entry_def = _entry_defs[entry_index];
		LoadProfileEntry entry = entry_def.getProfileEntry();
		UserContext user_context = entry.createUserContext(null, ReplayMode.UNATTENDED);
		user_context.setReplayContext(_context);
		final IVirtualUser user;
		if (entry.getITestcase() instanceof HTTPTestCase)
			user = new VirtualUser(_group, user_context, new ParameterProvider(_param_provider), entry_def, _accumulator, _global_state);
		else
			user = new SteppedBrowserVirtualUser(_group, entry_def, entry.getBrowserSpecification(), user_context, new ParameterProvider(_param_provider), _accumulator);
		_users.get(entry_index).add(user);
		user.addVUEventListener(new UserStopListener()
		{
			public void stop()
			{
				userStopped(entry_index, user);
			}
		});
		user.play();
	}

	/**
	 * A user ended its test case: it is counted off, and played anew by the next check while
	 * the test runs.
	 */
	private synchronized void userStopped(int entry_index, IVirtualUser user)
	{
		_users.get(entry_index).remove(user);
		notifyAll();
	}

	//------------------------------------------------------------------------------
	// ISteppedTestPlanBridge

	public long getTimeIntoTest()
	{
		return System.currentTimeMillis() - _start_time;
	}

	public synchronized void adjustUsers(long users, long ramp_ms)
	{
		long now = System.currentTimeMillis();
		long current = _ramp_to;
		if (_ramp_ms > 0 && now - _ramp_start < _ramp_ms)
			current = _ramp_from + (_ramp_to - _ramp_from) * (now - _ramp_start) / _ramp_ms;
		_ramp_from = current;
		_ramp_to = users;
		_ramp_start = now;
		_ramp_ms = ramp_ms;
		notifyAll();
	}

	public void stopTest()
	{
		endTest();
	}

	//------------------------------------------------------------------------------
	// Control and status

	/**
	 * Stops the test gracefully: no user starts its test case again; the test ends when the
	 * users have finished the test case they play.
	 */
	public synchronized void endTest()
	{
		if (_status != STATUS_RUNNING)
			return;
		_status = STATUS_STOPPING;
		if (_plan_step != null)
			_plan_step.endTestActions(this, this);
		Debug.log.out("LoadtestController.endTest() - stopping " + _profile.getName());
		notifyAll();
	}

	/**
	 * Stops the test at once: the users end the transaction they wait for and stop.
	 */
	public void halt()
	{
		synchronized (this)
		{
			if (_status != STATUS_RUNNING && _status != STATUS_STOPPING)
				return;
			_status = STATUS_STOPPING;
			notifyAll();
		}
		Debug.log.out("LoadtestController.halt() - halting " + _profile.getName());
		_group.initiateStop();
	}

	/**
	 * @return 0 idle, 1 running, 2 initializing, 3 stopping
	 */
	public synchronized int getStatus()
	{
		return _status;
	}

	/**
	 * @return the users playing now
	 */
	public synchronized int getActiveUsers()
	{
		int active = 0;
		if (_users != null)
		{
			for (List<IVirtualUser> users : _users)
				active += users.size();
		}
		return active;
	}

	/**
	 * @return how much of the profile's duration has passed, in percent (0-100)
	 */
	public synchronized double getPercentageDone()
	{
		if (_status == STATUS_IDLE || _status == STATUS_INITIALIZING || _profile.getTotalDuration() <= 0)
			return _result != null && _result.isComplete() ? 100 : 0;
		return Math.min(100, getTimeIntoTest() * 100.0 / _profile.getTotalDuration());
	}

	/**
	 * @return how long the test has run (ms), or how long the last test ran
	 */
	public synchronized long getDuration()
	{
		if (_status == STATUS_RUNNING || _status == STATUS_STOPPING)
			return getTimeIntoTest();
		return _result != null ? _result.getDuration() : 0;
	}

	/**
	 * @return the result of the running test, or of the last one; null before any test
	 */
	public LoadtestResult getTestResult()
	{
		return _result;
	}

	/**
	 * Launches load engines in the cloud: the first account configured for the datacenter launches
	 * them from the first load engine image for HTTP test cases it finds. They connect to the
	 * controller once their machines have started; until then they wait in the
	 * {@link #getCloudEngineConnectionMonitor() monitor}'s pending connections.
	 *
	 * @return the engines launched
	 * @throws IllegalStateException if no account is configured for the datacenter
	 * @throws Exception the cloud's refusal
	 */
	public List<CloudEngineConfiguration> launchCloudEngines(CloudDatacenter datacenter, int engines) throws Exception
	{
		CloudAccountConfiguration account = CloudAccountConfigurationMap.loadConfiguredAccounts().getFirstConfiguration(datacenter);
		if (account == null)
			throw new IllegalStateException("No cloud account is configured for " + datacenter);
		return account.createCloudEngineLauncher(LOAD_ENGINE_IMAGE, engines, _cloud_engine_monitor).launchEngines(false);
	}

	public CloudEngineConnectionMonitor getCloudEngineConnectionMonitor()
	{
		return _cloud_engine_monitor;
	}

	/** The first load engine image for HTTP test cases of an Amazon account. */
	public static final ICloudMachineLaunchRecipeProvider LOAD_ENGINE_IMAGE = connection ->
	{
		AmazonConnection amazon = (AmazonConnection) connection;
		for (Image image : amazon.getConnection(false).describeImages(Ec2Controller.createDescribeLoadEngineImagesRequest()).getImages())
		{
			AmazonAMICloudMachineLaunchRecipe recipe = Ec2Controller.imageToLaunchRecipe(image, amazon.getAccount());
			if (recipe != null && recipe.getTestcaseType() == TestcaseType.HTTP)
				return recipe;
		}
		throw new IllegalStateException("No load engine image is found in " + amazon.getAccount().getRegion());
	};

	/**
	 * Waits until no test runs.
	 *
	 * @return false if a test still runs after the time-out
	 */
	public synchronized boolean waitForIdle(long timeout_ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + Math.min(timeout_ms, Long.MAX_VALUE / 2);
		long left;
		while (_status != STATUS_IDLE && (left = end - System.currentTimeMillis()) > 0)
			wait(left);
		return _status == STATUS_IDLE;
	}

	//------------------------------------------------------------------------------

	/**
	 * Told only when its user has stopped.
	 */
	private abstract static class UserStopListener implements VUEventListener
	{
		public void started() {}
		public void paused() {}
		public void thinking(boolean thinking) {}
		public void bcStarted() {}
		public void bcEnded(boolean complete) {}
		public void loopStarted() {}
		public void loopEnded(boolean complete) {}
		public void pageStarted(Object id) {}
		public void pageEnded(Object id, boolean complete) {}
		public void errorRecorded(Error error) {}
		public void connectionInitiated(ChannelConnectionHandler handler) {}
		public void connectionOpened(ChannelConnectionHandler handler) {}
		public void connectionClosed(ChannelConnectionHandler handler, Error error) {}
		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {}
		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {}
	}

	private static LoadtestController _instance;

	/** How often the test plan is followed (ms). */
	private static final long PLAN_STEP_PERIOD = 1000;
	/** How often the number of users is checked (ms). */
	private static final long USER_CHECK_PERIOD = 100;
	private static final ParametricUserDistributor DISTRIBUTOR = new ParametricUserDistributor(UtilizationTests.TESTCASE_WEIGHT_THEN_ENGINE_LOAD);

	private final CloudEngineConnectionMonitor _cloud_engine_monitor = new CloudEngineConnectionMonitor();
	private volatile int _status = STATUS_IDLE;
	private LoadProfile _profile;
	private Repository _repository;
	private volatile LoadtestResult _result;
	private ReplayContext _context;
	private VUMetricsAccumulator _accumulator;
	private VUSampler _sampler;
	private VUGroup _group;
	private ParameterSetProvider _param_provider;
	private IContextualUserState _global_state;
	private ProfileEntryMetricSetDefinition[] _entry_defs;
	private int[] _weights;
	private List<List<IVirtualUser>> _users;
	private ISteppedLiveTestPlan _plan_step;
	private volatile long _start_time;
	private long _ramp_from;
	private long _ramp_to;
	private long _ramp_start;
	private long _ramp_ms;
}
