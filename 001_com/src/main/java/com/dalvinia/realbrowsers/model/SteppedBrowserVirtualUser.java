package com.dalvinia.realbrowsers.model;

import com.aldelix.param.ParameterProvider;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.realbrowsers.model.browsers.BrowserSpecification;
import com.dalvinia.realbrowsers.model.exceptions.BrowserStepError;
import com.dalvinia.realbrowsers.model.testcase.SteppedTestcase;
import com.dalvinia.realbrowsers.model.testcase.replay.BrowserTestcaseReplay;
import com.dalvinia.trainer.playback.IVirtualUser;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VUGroup;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

/**
 * A virtual user that plays a stepped test case in a real browser.
 *
 * The browsers themselves come with the real-browser support: until then playing starts
 * a replay of the test case that ends at once with an error saying so.
 */
public class SteppedBrowserVirtualUser implements IVirtualUser
{
	public SteppedBrowserVirtualUser(VUGroup group, ProfileEntryMetricSetDefinition entry_def,
	                                 BrowserSpecification browser_spec, UserContext context,
	                                 ParameterProvider provider, VUMetricsAccumulator accumulator)
	{
		_entry_def = entry_def;
		_browser_spec = browser_spec;
		_context = context;
		_accumulator = accumulator;
	}

	public void play()
	{
		_replay = new BrowserTestcaseReplay();
		if (_context.getTestcase() instanceof SteppedTestcase)
			((SteppedTestcase)_context.getTestcase()).setLastReplay(_replay);
		_listener.started();
		_listener.bcStarted();
		BrowserStepError error = new BrowserStepError(TextFactory.getText("SteppedBrowserVirtualUser.browser_not_available",
		                                                                  new Object[] {_browser_spec}),
		                                              null, _context.getTestcase().getName(), null, null);
		_replay.getErrors().add(error);
		_accumulator.recordError(error, _entry_def);
		_listener.errorRecorded(error);
		_listener.bcEnded(false);
		_listener.stop();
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

	private final ProfileEntryMetricSetDefinition _entry_def;
	private final BrowserSpecification _browser_spec;
	private final VUMetricsAccumulator _accumulator;
	private UserContext _context;
	private BrowserTestcaseReplay _replay;
	private final MethodDispatcher _listeners = new ConcurrentMethodDispatcher(VUEventListener.class);
	private final VUEventListener _listener = (VUEventListener)MethodDispatcher.getImplementation(_listeners);
}
