package com.dalvinia.realbrowsers.model;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.param.ParameterProvider;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.realbrowsers.model.browsers.BrowserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserInstance;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.exceptions.TestcaseFailure;
import com.dalvinia.realbrowsers.model.steps.BrowserStep;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcaseExecutionContext;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.FileUtilities;
import com.dalvinia.util.MethodDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A virtual user that plays a stepped test case in a real browser: it starts an instance of
 * the browser its specification names, plays the steps in turn and stops at the first that
 * fails, recording it as a step error with the screenshot and page of the browser at that
 * moment. The browser is closed when the steps end.
 */
public class SteppedBrowserVirtualUser implements IVirtualUser
{
	public SteppedBrowserVirtualUser(VUGroup group, ProfileEntryMetricSetDefinition entry_def,
	                                 BrowserSpecification browser_spec, UserContext context,
	                                 ParameterProvider provider, VUMetricsAccumulator accumulator)
	{
		_group = group;
		_entry_def = entry_def;
		_browser_spec = browser_spec;
		_context = context;
		_accumulator = accumulator;
	}

	/**
	 * Starts playing the test case, in a thread of the user's group.
	 */
	public void play()
	{
		_replay = new BrowserTestcaseReplay();
		if (_context.getTestcase() instanceof SteppedTestcase)
			((SteppedTestcase)_context.getTestcase()).setLastReplay(_replay);
		Thread thread = new Thread(_group._threads, new Runnable()
		{
			public void run()
			{
				playSteps();
			}
		}, "Browser user: " + _context.getTestcase().getName());
		thread.start();
	}

	private void playSteps()
	{
		if (_startup_delay > 0)
		{
			try
			{
				Thread.sleep(_startup_delay);
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
		_listener.started();
		_listener.bcStarted();
		SteppedTestcase testcase = (SteppedTestcase)_context.getTestcase();
		Browser browser = BrowserConfigurationManager.getInstance().getBrowser(_browser_spec);
		if (browser == null)
		{
			recordError(new BrowserStepError(TextFactory.getText("SteppedBrowserVirtualUser.browser_not_available",
			                                                     new Object[] {_browser_spec}),
			                                 null, testcase.getName(), null, null));
			_listener.bcEnded(false);
			_listener.stop();
			return;
		}

		File profile = null;
		BrowserInstance instance = null;
		boolean complete = true;
		try
		{
			profile = Files.createTempDirectory("WebPerformance_" + browser.getType() + "_").toFile();
			BrowserContext browser_context = new BrowserContext(_context.getReplayMode(), profile);
			instance = browser.getBrowserInstance(browser_context);
			SteppedTestcaseExecutionContext execution = new SteppedTestcaseExecutionContext(instance, browser_context, _context);
			for (BrowserStep step : testcase.getSteps())
			{
				_listener.pageStarted(step);
				try
				{
					step.playAndVerify(execution);
				}
				catch (TestcaseFailure failure)
				{
					Debug.log.out("SteppedBrowserVirtualUser - step failed: " + step.getDescription(), failure);
					recordError(new BrowserStepError(failure.getMessage(), failure.getCause() == null ? null : failure.getCause().toString(),
					                                 step.getDescription(), instance.takeScreenshot(), instance.getPageSource()));
					_listener.pageEnded(step, false);
					complete = false;
					break;
				}
				_replay.setStepsPlayed(_replay.getStepsPlayed() + 1);
				if (_archive != null)
					_archive.write(step.getDescription());
				_listener.pageEnded(step, true);
			}
			_replay.getLogs().addAll(instance.captureLogs(execution));
		}
		catch (IOException e)
		{
			Debug.log.out("SteppedBrowserVirtualUser - unable to prepare the browser profile", e);
			recordError(new BrowserStepError(e.toString(), null, testcase.getName(), null, null));
			complete = false;
		}
		finally
		{
			if (instance != null)
				instance.close();
			if (profile != null)
				deleteProfile(profile);
		}
		_listener.bcEnded(complete);
		_listener.stop();
	}

	private static void deleteProfile(File profile)
	{
		try
		{
			FileUtilities.deleteDirectoryContents(profile);
			Files.deleteIfExists(profile.toPath());
		}
		catch (IOException e)
		{
			Debug.log.out("SteppedBrowserVirtualUser - unable to delete the browser profile " + profile, e);
		}
	}

	private void recordError(BrowserStepError error)
	{
		if (_archive != null)
			_archive.write("ERROR: " + error.getDescription());
		_replay.getErrors().add(error);
		_accumulator.recordError(error, _entry_def);
		_listener.errorRecorded(error);
	}

	/**
	 * @return the replay being played (or played last), or null before the first
	 */
	public BrowserTestcaseReplay getReplay()
	{
		return _replay;
	}

	public UserContext getUserContext()
	{
		return _context;
	}

	public void setUserContext(UserContext context)
	{
		_context = context;
	}

	/**
	 * @return null: the browser keeps the user's cookies itself
	 */
	public UserState getUserState()
	{
		return null;
	}

	public void setStartupDelay(long delay)
	{
		_startup_delay = delay;
	}

	public void setArchive(ArchivedVU archive)
	{
		_archive = archive;
	}

	public void abortThinkTime()
	{
	}

	public boolean isThinking()
	{
		return false;
	}

	public void addVUEventListener(VUEventListener listener)
	{
		_listeners.addTarget(listener);
	}

	public void removeVUEventListener(VUEventListener listener)
	{
		_listeners.removeTarget(listener);
	}

	private final VUGroup _group;
	private final ProfileEntryMetricSetDefinition _entry_def;
	private final BrowserSpecification _browser_spec;
	private final VUMetricsAccumulator _accumulator;
	private UserContext _context;
	private BrowserTestcaseReplay _replay;
	private long _startup_delay;
	private volatile ArchivedVU _archive;
	private final MethodDispatcher _listeners = new ConcurrentMethodDispatcher(VUEventListener.class);
	private final VUEventListener _listener = (VUEventListener)MethodDispatcher.getImplementation(_listeners);
}
