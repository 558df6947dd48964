package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Suppresses the Eclipse compiler's discouraged-access warnings for the workbench and platform
 * calls below.
 */
@SuppressWarnings("restriction")
public class ActiveLoadTestResultProvider {

	/**
	 * An immutable pair of a result and its running state. The result may be null; running is true
	 * only when the result came from the load test controller.
	 */
	public static class LoadTestContext {
		private final LoadtestResult result;
		private final boolean running;

		public LoadTestContext(LoadtestResult result, boolean running) {
			this.result = result;
			this.running = running;
		}

		public LoadtestResult getResult() {
			return result;
		}

		public boolean isRunning() {
			return running;
		}
	}

	/**
	 * These class names are resolved only at runtime by string. If one of these classes is renamed
	 * or moved, the matching lookup never fails loudly; it just stops finding anything and returns
	 * null or false.
	 */
	private static final String LOADTEST_RESULT_EDITOR_INPUT_CLASS = "com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput";
	private static final String BASE_TEST_RESULT_EDITOR_CLASS = "com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor";
	private static final String DASHBOARD_EDITOR_CLASS = "com.dalvinia.plugin.wpicore.dashboard.DashboardEditor";
	private static final String APP_STATE_MONITOR_CLASS = "com.dalvinia.plugin.wpicore.AppStateMonitor";
	private static final String LOADTEST_CONTROLLER_CLASS = "com.aldelix.trainer.controller.LoadtestController";

	/**
	 * Written on every return path of getActiveLoadTestContext(). It is volatile so that a call on
	 * the UI thread and a read on another thread see the same value.
	 */
	private volatile boolean lastResultWasRunning = false;

	/**
	 * User-pinned name of a repository result. When non-null, {@link
	 * #getActiveLoadTestContext()} returns this result preferentially, above
	 * even a running load test or an embedded dashboard context.
	 *
	 * <p>Must match a {@code LoadtestResult.getName()} present in whatever
	 * repository is currently open. {@link #setSelectedResultName(String)}
	 * validates this eagerly so typos fail fast instead of silently
	 * reverting to the default-pick behavior.</p>
	 */
	private volatile String selectedResultName = null;

	/**
	 * Optional Repository hook. When set, {@link #findOpenRepository()}
	 * returns it instead of resolving via {@link RepositoryManager}; it is
	 * therefore used for pin validation, pin lookup and result listing.
	 * Normally null.
	 */
	private volatile Repository testRepository;

	/**
	 * Get the currently active load test context.
	 *
	 * Resolution order (highest priority first):
	 * 1. User-pinned result via {@link #setSelectedResultName(String)}
	 *    (returns it as completed if it's in the open repository).
	 * 2. Running load test via AppStateMonitor + LoadtestController
	 * 3. EmbeddedDashboardContext with active dashboard editor
	 * 4. Open load test result editor
	 *
	 * @return LoadTestContext with result and running status
	 */
	public LoadTestContext getActiveLoadTestContext() {
		// 0. User-pinned selection takes priority over everything. If the
		//    name no longer matches anything in the open repository, fall
		//    through to the default resolution chain rather than returning null.
		if (selectedResultName != null) {
			// The pin is looked up by name on every call, so it follows the repository currently
			// open. If the named result is gone, the pin stays set but is ignored.
			Repository repo = findOpenRepository();
			if (repo != null) {
				LoadtestResult selected = repo.getTestResult(selectedResultName);
				if (selected != null) {
					// A pinned result is always reported as not running, even if it is the test
					// currently in progress.
					lastResultWasRunning = false;
					Debug.log.out("ActiveLoadTestResultProvider: Returning SELECTED result: " + selectedResultName);
					return new LoadTestContext(selected, false);
				}
				// Stale pin: keep the field, but fall through.
				Debug.log.out("ActiveLoadTestResultProvider: selectedResultName='"
					+ selectedResultName + "' not found in open repository; falling through to default resolution.");
			} else {
				Debug.log.out("ActiveLoadTestResultProvider: selectedResultName set but no repository open; falling through.");
			}
		}

		// 1. Check for running load test via reflection (WpiCore classes)
		LoadtestResult runningResult = getRunningLoadTestResult();
		if (runningResult != null) {
			lastResultWasRunning = true;
			Debug.log.out("ActiveLoadTestResultProvider: Found RUNNING load test: " + runningResult.getName());
			return new LoadTestContext(runningResult, true);
		}

		// 2. Check EmbeddedDashboardContext (only while the dashboard editor is active)
		EmbeddedDashboardContext dashboardContext = EmbeddedDashboardContext.getInstance();
		// Because of the short-circuit, the UI-thread round trip in isDashboardActive() happens
		// only when an embedded result exists.
		if (dashboardContext.hasLoadtestResult() && isDashboardActive()) {
			LoadtestResult embeddedResult = dashboardContext.getLoadtestResult();
			lastResultWasRunning = false;
			Debug.log.out("ActiveLoadTestResultProvider: Found EMBEDDED dashboard result: " +
				(embeddedResult != null ? embeddedResult.getName() + " (duration=" + embeddedResult.getDuration() + "ms)" : "null"));
			return new LoadTestContext(embeddedResult, false);
		} else if (dashboardContext.hasLoadtestResult()) {
			// Diagnostic: dashboard result exists but editor isn't active
			Debug.log.out("ActiveLoadTestResultProvider: EmbeddedDashboardContext has a result but dashboard editor is not active \u2014 falling through to editor lookup");
		} else {
			Debug.log.out("ActiveLoadTestResultProvider: No embedded dashboard context \u2014 trying editor fallback");
		}

		// 3. Try to resolve from an open load test result editor.
		//    Any Throwable here (e.g. no UI available) yields an empty context.
		final LoadtestResult[] result = new LoadtestResult[1];
		try {
			Display display = Display.getDefault();
			if (display.isDisposed()) {
				Debug.log.out("ActiveLoadTestResultProvider: Display is disposed \u2014 returning null");
				lastResultWasRunning = false;
				return new LoadTestContext(null, false);
			}

			// If already on the UI thread, invoke directly
			if (Display.getCurrent() != null) {
				result[0] = getActiveLoadTestResultFromEditor();
			} else {
				// syncExec blocks until the runnable has finished on the UI thread, so result[0]
				// is filled in when it returns. The one-element array exists because the anonymous
				// class can only capture effectively final locals.
				display.syncExec(new Runnable() {
					public void run() {
						result[0] = getActiveLoadTestResultFromEditor();
					}
				});
			}
		} catch (Throwable t) {
			// Any Throwable from the UI lookup yields an empty context rather than propagating.
			// The running flag is reset so it does not keep a stale value.
			Debug.log.out("ActiveLoadTestResultProvider: editor fallback unavailable (" + t.getClass().getSimpleName() + ")");
			lastResultWasRunning = false;
			return new LoadTestContext(null, false);
		}

		Debug.log.out("ActiveLoadTestResultProvider: Editor fallback result: " +
			(result[0] != null ? result[0].getName() : "null"));
		lastResultWasRunning = false;
		return new LoadTestContext(result[0], false);
	}

	/**
	 * Get the currently active load test result (running or from open editor).
	 * This method is kept for backward compatibility.
	 *
	 * @return The LoadtestResult, or null if none found
	 * @deprecated Use {@link #getActiveLoadTestContext()} instead
	 */
	@Deprecated
	public LoadtestResult getActiveLoadTestResult() {
		// Calling this also updates lastResultWasRunning as a side effect.
		LoadTestContext context = getActiveLoadTestContext();
		return context.getResult();
	}

	/**
	 * Check if the last resolved context was a running load test.
	 *
	 * @return true if the last resolved result was a running load test, false otherwise
	 * @deprecated Use {@link #getActiveLoadTestContext()} instead
	 */
	@Deprecated
	public boolean isRunningLoadTest() {
		// This reflects the most recent getActiveLoadTestContext() call made by any caller on this
		// instance, including listResultsInOpenRepository(). It is not a fresh check.
		return lastResultWasRunning;
	}

	/**
	 * Get the currently running load test result via reflection.
	 * This bridges to WpiCore classes at runtime to avoid compile-time dependencies.
	 *
	 * @return LoadtestResult if a test is currently running, null otherwise
	 */
	private LoadtestResult getRunningLoadTestResult() {
		try {
			// Step 1: Load AppStateMonitor class via reflection
			Class<?> appStateMonitorClass = Class.forName(APP_STATE_MONITOR_CLASS);

			// Step 2: Get AppStateMonitor instance
			Method getInstanceMethod = appStateMonitorClass.getMethod("getInstance");
			Object appStateMonitor = getInstanceMethod.invoke(null);
			if (appStateMonitor == null) {
				return null;
			}

			// Step 3: Get current app state
			Method getStateMethod = appStateMonitorClass.getMethod("getState");
			Object appState = getStateMethod.invoke(appStateMonitor);
			if (appState == null) {
				return null;
			}

			// Step 4: Check if state is LOADTESTING (use string comparison for enum)
			String stateName = appState.toString();
			if (!"LOADTESTING".equals(stateName)) {
				return null; // Not running a load test
			}

			// Step 5: Load LoadtestController class
			Class<?> loadtestControllerClass = Class.forName(LOADTEST_CONTROLLER_CLASS);

			// Step 6: Get the active LoadtestController instance
			Method getControllerInstanceMethod = loadtestControllerClass.getMethod("getInstance");
			Object loadtestController = getControllerInstanceMethod.invoke(null);
			if (loadtestController == null) {
				return null;
			}

			// Step 7: Get the current test result from the controller
			Method getTestResultMethod = loadtestControllerClass.getMethod("getTestResult");
			Object testResult = getTestResultMethod.invoke(loadtestController);
			// The instanceof check also rejects null, so only a real LoadtestResult is returned.
			if (!(testResult instanceof LoadtestResult)) {
				return null;
			}

			return (LoadtestResult) testResult;

		} catch (ClassNotFoundException e) {
			// WpiCore classes not available
			return null;
		} catch (NoSuchMethodException e) {
			// API changed - log but don't crash
			System.err.println("ActiveLoadTestResultProvider: Missing method in WpiCore API: " + e.getMessage());
			return null;
		} catch (IllegalAccessException e) {
			System.err.println("ActiveLoadTestResultProvider: Access denied to WpiCore method: " + e.getMessage());
			return null;
		} catch (InvocationTargetException e) {
			// Method threw exception
			Throwable cause = e.getCause();
			System.err.println("ActiveLoadTestResultProvider: Exception in WpiCore method: " +
				(cause != null ? cause.getMessage() : e.getMessage()));
			return null;
		} catch (Throwable e) {
			// Catch everything - prevent any reflection failure from crashing us
			return null;
		}
	}

	/**
	 * Get the active load test result from the current editor, if any.
	 *
	 * @return LoadtestResult if an editor with a load test result is active, null otherwise
	 */
	private LoadtestResult getActiveLoadTestResultFromEditor() {
		try {
			if (!PlatformUI.isWorkbenchRunning()) {
				return null;
			}
			IWorkbench workbench = PlatformUI.getWorkbench();
			if (workbench == null) {
				return null;
			}

			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			// When no window is active, the first open window is used instead. With no windows
			// open at all, there is nothing to inspect.
			if (window == null) {
				IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
				if (windows.length > 0) {
					window = windows[0];
				} else {
					return null;
				}
			}

			IWorkbenchPage page = window.getActivePage();
			if (page == null) {
				return null;
			}

			IEditorPart editor = page.getActiveEditor();
			if (editor == null) {
				return null;
			}

			// Check if the active editor uses LoadtestResultEditorInput
			IEditorInput input = editor.getEditorInput();
			// A null input is rejected by the check itself.
			if (!isLoadtestResultEditorInput(input)) {
				return null;
			}

			// Editor uses LoadtestResultEditorInput, now we can get the result via reflection
			return invokeGetTestResult(editor);
		} catch (Exception e) {
			System.err.println("ActiveLoadTestResultProvider: Error getting active load test result: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Check if the editor input is a LoadtestResultEditorInput by walking
	 * the class hierarchy, so that subclasses are recognized too.
	 */
	private boolean isLoadtestResultEditorInput(IEditorInput input) {
		if (input == null) {
			return false;
		}
		// Walk the class hierarchy to find LoadtestResultEditorInput in superclass chain
		Class<?> clazz = input.getClass();
		while (clazz != null) {
			// Names are compared instead of using instanceof, so this class needs no compile-time
			// dependency. Only interfaces implemented directly by a class in the chain are
			// checked; interfaces those interfaces extend are not.
			if (LOADTEST_RESULT_EDITOR_INPUT_CLASS.equals(clazz.getName())) {
				return true;
			}
			// Also check interfaces implemented by this class chain
			for (Class<?> iface : clazz.getInterfaces()) {
				if (LOADTEST_RESULT_EDITOR_INPUT_CLASS.equals(iface.getName())) {
					return true;
				}
			}
			clazz = clazz.getSuperclass();
		}
		return false;
	}

	/**
	 * Check if the editor extends BaseTestResultEditor by walking the class
	 * hierarchy, so that subclasses are recognized too.
	 */
	private boolean isBaseTestResultEditor(IEditorPart editor) {
		if (editor == null) {
			return false;
		}
		// Only superclasses are walked, so a match through an interface is not recognised here.
		Class<?> clazz = editor.getClass();
		while (clazz != null) {
			if (BASE_TEST_RESULT_EDITOR_CLASS.equals(clazz.getName())) {
				return true;
			}
			clazz = clazz.getSuperclass();
		}
		return false;
	}

	/**
	 * Invoke getTestResult method via reflection.
	 * Looks for the method in the editor's class hierarchy.
	 */
	private LoadtestResult invokeGetTestResult(IEditorPart editor) {
		try {
			// Check if this editor extends BaseTestResultEditor
			if (!isBaseTestResultEditor(editor)) {
				return null;
			}

			// Look for getTestResult method in the class hierarchy
			Method method = null;
			Class<?> clazz = editor.getClass();
			while (clazz != null && method == null) {
				try {
					// getDeclaredMethod sees only methods declared on that exact class, so the
					// loop climbs the hierarchy. The most-derived declaration wins. Only a
					// no-argument getTestResult is found.
					method = clazz.getDeclaredMethod("getTestResult");
				} catch (NoSuchMethodException e) {
					clazz = clazz.getSuperclass();
				}
			}
			if (method == null) {
				return null;
			}

			// The method found may be protected or private, because getDeclaredMethod does not
			// filter by visibility.
			method.setAccessible(true);
			Object result = method.invoke(editor);
			if (!(result instanceof LoadtestResult)) {
				return null;
			}
			return (LoadtestResult) result;
		} catch (Exception e) {
			System.err.println("ActiveLoadTestResultProvider: Error invoking getTestResult: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Get a description of the current context.
	 *
	 * @return A string describing the active context
	 */
	public String getActiveContextDescription() {
		// This relies on getActiveLoadTestResult() having just set lastResultWasRunning. The flag
		// must be read after that call and never before it.
		LoadtestResult result = getActiveLoadTestResult();
		if (result == null) {
			return "No load test result is currently available (no running test or open editor)";
		}

		if (lastResultWasRunning) {
			return "Running load test: " + result.getName() + " (live errors)";
		} else {
			return "Completed load test result: " + result.getName();
		}
	}

	/**
	 * Check if the currently active editor is the dashboard editor.
	 * The check runs on the SWT UI thread (directly, or via Display.syncExec()).
	 *
	 * @return true if dashboard editor is active, false otherwise
	 */
	public boolean isDashboardActive() {
		Display display = Display.getDefault();
		// A disposed display means no UI is left to query.
		if (display.isDisposed()) {
			return false;
		}
		// If already on the UI thread, invoke directly
		if (Display.getCurrent() != null) {
			return isDashboardActiveInternal();
		}
		final boolean[] result = new boolean[1];
		display.syncExec(new Runnable() {
			public void run() {
				result[0] = isDashboardActiveInternal();
			}
		});
		return result[0];
	}

	/**
	 * Internal implementation of isDashboardActive() - must run on UI thread.
	 */
	private boolean isDashboardActiveInternal() {
		try {
			if (!PlatformUI.isWorkbenchRunning()) {
				return false;
			}
			IWorkbench workbench = PlatformUI.getWorkbench();
			if (workbench == null) {
				return false;
			}

			IWorkbenchWindow window = workbench.getActiveWorkbenchWindow();
			// Uses the same window fallback as the editor lookup: the active window, else the
			// first open one, else nothing.
			if (window == null) {
				IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
				if (windows.length > 0) {
					window = windows[0];
				} else {
					return false;
				}
			}

			IWorkbenchPage page = window.getActivePage();
			if (page == null) {
				return false;
			}

			IEditorPart editor = page.getActiveEditor();
			if (editor == null) {
				return false;
			}

			// Check if this is a DashboardEditor by its class hierarchy
			return isDashboardEditor(editor);
		} catch (Exception e) {
			System.err.println("ActiveLoadTestResultProvider: Error checking for dashboard editor: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Lightweight snapshot of a result available for selection, returned
	 * through {@link #listResultsInOpenRepository()}.
	 */
	public static class LoadtestResultSummary {
		public final String name;
		public final long startTime;
		public final long stopTime;
		public final long durationMs;
		public final boolean complete;
		public final boolean isSelected;
		public final boolean isActive;

		public LoadtestResultSummary(String name, long startTime, long stopTime, long durationMs,
		                             boolean complete, boolean isSelected, boolean isActive) {
			this.name = name;
			this.startTime = startTime;
			this.stopTime = stopTime;
			this.durationMs = durationMs;
			this.complete = complete;
			this.isSelected = isSelected;
			this.isActive = isActive;
		}

		public String getName() { return name; }
		public long getStartTime() { return startTime; }
		public long getStopTime() { return stopTime; }
		public long getDurationMs() { return durationMs; }
		public boolean isComplete() { return complete; }
		public boolean isSelected() { return isSelected; }
		public boolean isActive() { return isActive; }
	}

	/**
	 * Enumerate the results available in whatever repository is currently
	 * open, marking any user-selected / default-active result. Returns an
	 * empty list when no repository is open; never returns null.
	 */
	public List<LoadtestResultSummary> listResultsInOpenRepository() {
		// A missing repository and an empty repository both yield an empty, mutable list, never
		// null.
		Repository repo = findOpenRepository();
		if (repo == null) {
			return new ArrayList<>();
		}
		List<LoadtestResult> raw = repo.getTestResultList();
		if (raw == null || raw.isEmpty()) {
			return new ArrayList<>();
		}
		// Resolve which result is "active" by walking the normal default
		// resolution chain, but with selectedResultName temporarily nulled
		// so the pin is not consulted. This keeps the isActive flag distinct
		// from the isSelected flag.
		String activeName = null;
		// The pin is cleared only for this one resolution, so the "active" row reflects the
		// default chain and not the pin. The finally block puts the saved pin back even when
		// resolution throws. The call also overwrites lastResultWasRunning, so isRunningLoadTest()
		// afterwards describes this internal lookup.
		String savedSelection = selectedResultName;
		try {
			selectedResultName = null;
			LoadTestContext ctx = getActiveLoadTestContext();
			if (ctx != null && ctx.getResult() != null) {
				activeName = ctx.getResult().getName();
			}
		} catch (Throwable ignored) {
			// Listing must not fail because default resolution failed;
			// rows are returned with isActive=false.
		} finally {
			selectedResultName = savedSelection;
		}

		List<LoadtestResultSummary> out = new ArrayList<>(raw.size());
		for (LoadtestResult r : raw) {
			String n = r.getName();
			long start = r.getStartTime();
			long stop = r.getStopTime();
			long dur = r.getDuration();
			// A zero duration is derived from the timestamps. For example, start=1000 and
			// stop=61000 give dur=60000. When stop is not after start, dur stays 0.
			if (dur == 0 && stop > start) {
				dur = stop - start;
			}
			// This compares against the saved pin, because the field was null during resolution
			// above. Rows are matched by name, so two results sharing a name are both flagged.
			boolean selected = savedSelection != null && savedSelection.equals(n);
			boolean active = activeName != null && activeName.equals(n);
			out.add(new LoadtestResultSummary(n, start, stop, dur, r.isComplete(), selected, active));
		}
		return out;
	}

	/**
	 * Pin a specific result by its {@code LoadtestResult.getName()}. Once
	 * set, {@link #getActiveLoadTestContext()} returns this result while it
	 * is present in the open repository. Use {@link #clearSelection()} to
	 * un-pin.
	 *
	 * <p>Validates against the currently open repository. If no repository
	 * is open or the name is not present, the pin is rejected with an
	 * {@link IllegalArgumentException} that lists the available names.</p>
	 *
	 * @param name exact name of a result in the open repository
	 * @throws IllegalArgumentException if name is null or empty, if no repo
	 *             is open, or if name is absent from the open repo
	 */
	public void setSelectedResultName(String name) {
		// An empty name is rejected so that un-pinning goes only through clearSelection().
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("Result name must be non-empty; use clearSelection() to un-pin.");
		}
		Repository repo = findOpenRepository();
		if (repo == null) {
			throw new IllegalArgumentException(
				"No load test repository is currently open; cannot select '" + name + "'.");
		}
		LoadtestResult existing = repo.getTestResult(name);
		// The message lists every available name for the caller, for example "Available: [runA,
		// runB]". A null list yields "Available: []".
		if (existing == null) {
			List<LoadtestResult> all = repo.getTestResultList();
			StringBuilder available = new StringBuilder();
			if (all != null) {
				for (LoadtestResult r : all) {
					if (available.length() > 0) available.append(", ");
					available.append(r.getName());
				}
			}
			throw new IllegalArgumentException(
				"Result '" + name + "' not found in open repository. Available: [" + available.toString() + "]");
		}
		// The pin is stored only after validation, so a failed call leaves any previous pin in
		// place.
		this.selectedResultName = name;
		Debug.log.out("ActiveLoadTestResultProvider: selected result '" + name + "'");
	}

	/**
	 * Currently-pinned result name, or null if no pin is set (default
	 * resolution active).
	 */
	public String getSelectedResultName() {
		return selectedResultName;
	}

	/**
	 * Drop the user pin. Subsequent {@link #getActiveLoadTestContext()}
	 * calls resume the normal default-resolution order (running test →
	 * embedded dashboard → open editor).
	 */
	public void clearSelection() {
		// Logs only when a pin was actually set. Clearing again is harmless.
		if (selectedResultName != null) {
			Debug.log.out("ActiveLoadTestResultProvider: cleared selection (was '" + selectedResultName + "')");
		}
		this.selectedResultName = null;
	}

	/**
	 * Test-injection hook. Sets a repository to use instead of the live
	 * {@link RepositoryManager} lookup. Pass null to clear.
	 */
	public void setRepositoryForTest(Repository repo) {
		// A null argument restores the live RepositoryManager lookup.
		this.testRepository = repo;
	}

	/**
	 * Locate whichever {@link Repository} is currently open. Order of
	 * preference:
	 * <ol>
	 *   <li>An explicitly-set {@link #testRepository} (for tests).</li>
	 *   <li>The first {@link RepositoryManager#getRepositoryList()} entry whose
	 *       {@link Repository#getTestResultList()} is non-empty.</li>
	 *   <li>The first non-null entry, even if it has no results.</li>
	 *   <li>Null otherwise. Callers treat null as "nothing open" and
	 *       either return an empty list or throw a descriptive IAE.</li>
	 * </ol>
	 */
	private Repository findOpenRepository() {
		// When set, the injected repository short-circuits the live lookup entirely, even if it
		// holds no results.
		if (testRepository != null) {
			return testRepository;
		}
		try {
			RepositoryManager rm = RepositoryManager.getInstance();
			if (rm == null) {
				return null;
			}
			List<Repository> open = rm.getRepositoryList();
			if (open == null || open.isEmpty()) {
				return null;
			}
			// A repository that holds results is preferred over an earlier empty one, so pin
			// lookups and listings see data whenever any open repository has some.
			for (Repository r : open) {
				if (r == null) continue;
				List<LoadtestResult> results = r.getTestResultList();
				if (results != null && !results.isEmpty()) {
					return r;
				}
			}
			// Fall back to the first repository even if it is empty
			for (Repository r : open) {
				if (r != null) return r;
			}
			return null;
		} catch (Throwable t) {
			// Treat any failure as "no open repository" rather than propagating.
			Debug.log.out("ActiveLoadTestResultProvider: findOpenRepository failed: " + t.getMessage());
			return null;
		}
	}

	/**
	 * Check if the editor is a DashboardEditor by walking the class hierarchy.
	 */
	private boolean isDashboardEditor(IEditorPart editor) {
		if (editor == null) {
			return false;
		}
		Class<?> clazz = editor.getClass();
		while (clazz != null) {
			if (DASHBOARD_EDITOR_CLASS.equals(clazz.getName())) {
				return true;
			}
			clazz = clazz.getSuperclass();
		}
		return false;
	}

	/**
	 * Get the current dashboard page description/title if available.
	 * The lookup runs on the SWT UI thread.
	 */
	public String getCurrentDashboardPage() {
		// The editor check and the page lookup below each make their own UI-thread round trip.
		if (!isDashboardActive()) {
			return null;
		}

		Display display = Display.getDefault();
		if (display.isDisposed()) {
			return null;
		}

		if (Display.getCurrent() != null) {
			return getCurrentDashboardPageInternal();
		}

		final String[] result = new String[1];
		display.syncExec(new Runnable() {
			public void run() {
				result[0] = getCurrentDashboardPageInternal();
			}
		});
		return result[0];
	}

	/**
	 * Internal implementation - must run on UI thread.
	 */
	private String getCurrentDashboardPageInternal() {
		try {
			// Try to get DashboardEditor instance
			Class<?> dashboardEditorClass = Class.forName(DASHBOARD_EDITOR_CLASS);
			Method getActiveInstanceMethod = dashboardEditorClass.getMethod("getActiveInstance");
			// getActiveInstance is invoked as a static method, with no receiver.
			Object dashboardEditor = getActiveInstanceMethod.invoke(null);
			if (dashboardEditor == null) {
				return null;
			}

			// Try to get current page description
			Method getCurrentPageDescriptionMethod = dashboardEditorClass.getMethod("getCurrentPageDescription");
			Object result = getCurrentPageDescriptionMethod.invoke(dashboardEditor);
			// A non-String description is treated as absent.
			return (result instanceof String) ? (String) result : null;
		} catch (ClassNotFoundException e) {
			// DashboardEditor class not available
			return null;
		} catch (NoSuchMethodException e) {
			// API changed
			System.err.println("ActiveLoadTestResultProvider: Missing method in DashboardEditor: " + e.getMessage());
			return null;
		} catch (Exception e) {
			// Other error
			System.err.println("ActiveLoadTestResultProvider: Error getting dashboard page: " + e.getMessage());
			return null;
		}
	}
}
