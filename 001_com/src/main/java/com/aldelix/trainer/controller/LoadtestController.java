package com.aldelix.trainer.controller;

import com.amazonaws.services.ec2.model.Image;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.controller.engines.CloudAccountConfiguration;
import com.aldelix.trainer.controller.engines.CloudAccountConfigurationMap;
import com.aldelix.trainer.controller.engines.CloudDatacenter;
import com.aldelix.trainer.controller.engines.CloudEngineConfiguration;
import com.aldelix.trainer.controller.engines.EngineConfigurationData;
import com.aldelix.trainer.controller.engines.amazon.AmazonAMICloudMachineLaunchRecipe;
import com.aldelix.trainer.controller.engines.amazon.AmazonConnection;
import com.aldelix.trainer.controller.engines.amazon.Ec2Controller;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.engines.CloudEngineConnectionMonitor;
import com.aldelix.trainer.model.engines.ICloudMachineLaunchRecipeProvider;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.trainer.model.testplan.ISteppedLiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanBridge;
import com.aldelix.trainer.server.LocalPlaybackEngine;
import com.aldelix.trainer.server.ParametricUserDistributor;
import com.aldelix.trainer.server.distributions.EngineAndTestcaseIndex;
import com.aldelix.trainer.server.distributions.UserDistributionMap;
import com.aldelix.trainer.server.distributions.UserDistributionParameters;
import com.aldelix.trainer.server.distributions.UtilizationTests;
import com.aldelix.trainer.server.iPlaybackEngine;
import com.aldelix.util.Debug;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.collection.EngineMetricAccumulator;
import com.dalvinia.datamodel.metrics.collection.EngineSampleList;
import com.dalvinia.datamodel.metrics.loadtest.EngineMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.operation.MetricStorageService;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.filing.UploadFileManager;
import com.dalvinia.net.http.userstate.ContextualUserStateFacade;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.userstate.SyntheticUserState;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.model.TestcaseType;

import java.io.IOException;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Runs a load test of a load profile on the load engine of this machine ({@link LocalPlaybackEngine},
 * driven as a controller drives any {@link iPlaybackEngine}): the test is configured on the engine
 * and started; about once a second the controller follows the profile's test plan, adding users
 * to the engine as the plan's levels rise, shared among the profile's entries by their weights
 * ({@link ParametricUserDistributor}); each user plays its test case again until the test stops.
 * The samples the engine takes every sample period go to the test's {@link LoadtestResult};
 * when the engine's sampling has ended, the result goes to the repository.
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
	 * @throws IllegalStateException if a test is running, the profile is not ready for a test or
	 *             the engine cannot be configured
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

	/**
	 * Configures the test on the engine: its profile and result, the datasets, the files the
	 * users upload and the variables every user sees.
	 */
	private void initialize(LoadProfile profile, Repository repository)
	{
		_profile = profile;
		_repository = repository;
		_result = new LoadtestResult(profile);
		// the results of a profile's runs are told apart by their run number
		for (int run = 2; repository.getTestResult(_result.getName()) != null; run++)
			_result.setName(profile.getName() + " (" + run + ")");
		_last_users = 0;
		ParameterSetProvider datasets = profile.getParameterSetProvider();
		if (datasets == null)
			datasets = new ParameterSetProvider(repository.getDatasetList(), false);
		int entries = profile.getEntries().size();
		_weights = new int[entries];
		_entry_users = new int[entries];
		for (int i = 0; i < entries; i++)
			_weights[i] = profile.getEntries().get(i).getWeight();
		try
		{
			_engine = LocalPlaybackEngine.getInstance();
			EngineMetricSetDefinition engine_set = new EngineMetricSetDefinition(_result.getDefinition().getNextSetID(), _engine.getName());
			EngineMetricAccumulator.initializePreferredDefinitions(engine_set);
			_engine.setTestConfiguration(new PreparedObjectSerializer<EngineConfigurationData>(new EngineConfigurationData(_result, engine_set, datasets)));
			_engine.initializeUploadManager(UploadFileManager.findFileUsages(profile, repository));
			_engine.receiveCommand(new Object[] { LocalPlaybackEngine.COMMAND_SET_GLOBAL_STATE, createGlobalState() });
		}
		catch (IOException e)
		{
			throw new IllegalStateException("LoadtestController.initialize() - unable to configure the load engine: " + e.getMessage(), e);
		}
		_plan_step = profile.getTestPlan().createTestPlan();
	}

	private IContextualUserState createGlobalState()
	{
		ContextualUserStateFacade state = new ContextualUserStateFacade(new SyntheticUserState());
		state.setUserVariable("$current_loadtest_name", DateFormat.getDateTimeInstance().format(new Date()));
		return state;
	}

	/**
	 * The test's thread: starts the test on the engine and the thread following its plan, then
	 * adds the engine's samples to the result until the engine's sampling has ended; then ends
	 * the result and hands it to the repository.
	 */
	private void runTest()
	{
		try
		{
			long start = System.currentTimeMillis();
			_start_time = start;
			_result.setStartTime(start);
			_engine.start();
			synchronized (this)
			{
				_status = STATUS_RUNNING;
			}
			Debug.log.out("LoadtestController.runTest() - started " + _profile.getName());
			Thread plan = new Thread(new Runnable()
			{
				public void run()
				{
					followPlan();
				}
			}, "Load test plan: " + _profile.getName());
			plan.setDaemon(true);
			plan.start();
			List<EngineSampleList> samples;
			while ((samples = _engine.waitForNextTestSamples()) != null)
				addSamples(samples);
		}
		catch (InterruptedException e)
		{
			Debug.log.out("LoadtestController.runTest() - interrupted", e);
		}
		catch (IOException | RuntimeException e)
		{
			Debug.log.out("LoadtestController.runTest() - " + _profile.getName(), e);
			halt();
		}
		finishTest();
	}

	/**
	 * Follows the test plan about once a second while the test runs, and ends the test when its
	 * duration has passed.
	 */
	private synchronized void followPlan()
	{
		try
		{
			while (_status == STATUS_RUNNING)
			{
				if (getTimeIntoTest() >= _profile.getTotalDuration())
					endTest();
				else if (_plan_step != null)
					_plan_step = _plan_step.performTestActions(this, this);
				if (_status == STATUS_RUNNING)
					wait(PLAN_STEP_PERIOD);
			}
		}
		catch (InterruptedException e)
		{
			Debug.log.out("LoadtestController.followPlan() - interrupted", e);
		}
		catch (RuntimeException e)
		{
			Debug.log.out("LoadtestController.followPlan() - " + _profile.getName(), e);
			halt();
		}
	}

	private void addSamples(List<EngineSampleList> samples)
	{
		synchronized (MetricStorageService.getModificationLock())
		{
			for (EngineSampleList sample : samples)
				sample.addSamplesToMetricSets(_result.getMetricSetMap());
		}
		for (EngineSampleList sample : samples)
		{
			for (Error error : sample.getErrors())
				_result.addError(error);
		}
		List<ISample> summary = _result.getMetricSetMap().get(_result.getDefinition().getTestSummaryDefinition()).getSamples();
		if (!summary.isEmpty())
		{
			Number users = summary.get(summary.size() - 1).getValue(PredefinedMetricDefinition.TOTAL_USERS);
			_last_users = users == null ? 0 : users.intValue();
		}
	}

	private void finishTest()
	{
		_result.setStopTime(System.currentTimeMillis());
		_repository.addTestResult(_result);
		Debug.log.out("LoadtestController.finishTest() - " + _profile.getName() + " ended after " + _result.getDuration() + "ms");
		synchronized (this)
		{
			_plan_step = null;
			_stopper = null;
			_status = STATUS_IDLE;
			notifyAll();
		}
	}

	//------------------------------------------------------------------------------
	// ISteppedTestPlanBridge

	public long getTimeIntoTest()
	{
		return System.currentTimeMillis() - _start_time;
	}

	/**
	 * Adds the users the level is above those added so far to the engine, shared among the
	 * entries by their weights, starting over the ramp time. The engine removes no users: a
	 * lower level keeps the users playing.
	 */
	public synchronized void adjustUsers(long users, long ramp_ms)
	{
		int added = 0;
		for (int entry_users : _entry_users)
			added += entry_users;
		if (users <= added || _status != STATUS_RUNNING)
			return;
		UserDistributionMap existing = new UserDistributionMap(new int[] { 0 }, _weights);
		for (int i = 0; i < _entry_users.length; i++)
			existing.addUsers(_entry_users[i], new EngineAndTestcaseIndex(0, i));
		UserDistributionMap distribution = DISTRIBUTOR.distributeUsers(new UserDistributionParameters(existing, (int) (users - added))).getDistribution();
		int[] counts = new int[_entry_users.length];
		for (int i = 0; i < counts.length; i++)
			counts[i] = distribution.getUsers(0, i);
		try
		{
			int[] started = _engine.addUsers(counts, ramp_ms);
			for (int i = 0; i < started.length; i++)
				_entry_users[i] += started[i];
		}
		catch (RemoteException e)
		{
			Debug.log.out("LoadtestController.adjustUsers() - unable to add users to the engine", e);
		}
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
		final iPlaybackEngine engine = _engine;
		final String name = _result.getName();
		_stopper = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					engine.stopTest(name);
				}
				catch (RemoteException e)
				{
					Debug.log.out("LoadtestController.endTest() - unable to stop the engine", e);
				}
			}
		}, "Load test stop: " + _profile.getName());
		_stopper.setDaemon(true);
		_stopper.start();
		notifyAll();
	}

	/**
	 * Stops the test at once: the engine stops waiting for its users to finish their test case
	 * and stops them (they end the transaction they wait for).
	 */
	public void halt()
	{
		Thread stopper;
		synchronized (this)
		{
			if (_status == STATUS_RUNNING)
				endTest();
			if (_status != STATUS_STOPPING || _stopper == null)
				return;
			stopper = _stopper;
		}
		Debug.log.out("LoadtestController.halt() - halting " + _profile.getName());
		stopper.interrupt();
	}

	/**
	 * @return 0 idle, 1 running, 2 initializing, 3 stopping
	 */
	public synchronized int getStatus()
	{
		return _status;
	}

	/**
	 * @return the users playing at the last sample of the running test; 0 when no test runs
	 */
	public synchronized int getActiveUsers()
	{
		return _status == STATUS_RUNNING || _status == STATUS_STOPPING ? _last_users : 0;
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
		for (Image image : amazon.getConnection(true).describeImages(Ec2Controller.createDescribeLoadEngineImagesRequest()).getImages())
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

	private static LoadtestController _instance;

	/** How often the test plan is followed (ms). */
	private static final long PLAN_STEP_PERIOD = 1000;
	private static final ParametricUserDistributor DISTRIBUTOR = new ParametricUserDistributor(UtilizationTests.TESTCASE_WEIGHT_THEN_ENGINE_LOAD);

	private final CloudEngineConnectionMonitor _cloud_engine_monitor = new CloudEngineConnectionMonitor();
	private volatile int _status = STATUS_IDLE;
	private LoadProfile _profile;
	private Repository _repository;
	private volatile LoadtestResult _result;
	private iPlaybackEngine _engine;
	private Thread _stopper;
	private int[] _weights;
	private int[] _entry_users;
	private volatile int _last_users;
	private ISteppedLiveTestPlan _plan_step;
	private volatile long _start_time;
}
