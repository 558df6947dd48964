package com.dalvinia.plugin.wpicore.dashboard;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.BaseTestResultEditor;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.webperformance.plugin.wpicore.navigator2.Navigator2;
import com.webperformance.plugin.wpicore.navigator2.NavigatorSelection;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;
import org.eclipse.swt.browser.ProgressListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * The metrics dashboard of a load test result: a page (dashboard.html) in an SWT {@link Browser},
 * with the result's Summary and the Report tab, where the AI performance report is shown through
 * the page's {@code window.report} functions. The Report tab's Regenerate and Export buttons
 * call back into Java ({@code generateReport(configJson)}, {@code exportDocx()}), to the callbacks
 * the report flow sets. While the dashboard is open on a result, the {@link EmbeddedDashboardContext}
 * holds that result.
 */
public class DashboardEditor extends BaseTestResultEditor {

	public static final String ID = "com.dalvinia.plugin.wpicore.dashboard.DashboardEditor";

	public static final String REPORT_TAB = "report";

	/**
	 * @return the dashboard that is the active editor of the workbench, or null. Call on the UI thread.
	 */
	public static DashboardEditor getActiveInstance() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window != null ? window.getActivePage() : null;
		IEditorPart editor = page != null ? page.getActiveEditor() : null;
		return editor instanceof DashboardEditor ? (DashboardEditor) editor : null;
	}

	/**
	 * Opens (or brings to the front) the dashboard of a result. Call on the UI thread.
	 * 
	 * @return the dashboard, or null if it could not be opened (no open repository holds the result)
	 */
	public static DashboardEditor ensureOpenForResult(LoadtestResult result) {
		if (!Navigator2.open(new NavigatorSelection(Collections.singletonList(result)), null)) {
			return null;
		}
		return getActiveInstance();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		if (!(input instanceof LoadtestResultEditorInput)) {
			throw new PartInitException("Not a load test result: " + input);
		}
		setSite(site);
		setInput(input);
		_result = getTestResult();
		if (_result == null) {
			throw new PartInitException("No load test result " + input.getToolTipText());
		}
		setPartName(_result.getName());
	}

	@Override
	public void createPartControl(Composite parent) {
		_browser = new Browser(parent, SWT.NONE);
		new BrowserFunction(_browser, "generateReport") {
			@Override
			public Object function(Object[] arguments) {
				String config = arguments.length > 0 && arguments[0] instanceof String ? (String) arguments[0] : "{}";
				if (_report_generation_callback != null) {
					_report_generation_callback.accept(config);
				} else {
					Debug.log.out("DashboardEditor: no report generation for " + _result.getName());
				}
				return null;
			}
		};
		new BrowserFunction(_browser, "exportDocx") {
			@Override
			public Object function(Object[] arguments) {
				if (_export_docx_callback != null) {
					_export_docx_callback.run();
				}
				return null;
			}
		};
		_browser.addProgressListener(ProgressListener.completedAdapter(event -> {
			_loaded = true;
			if (_pending_tab != null) {
				showTab(_pending_tab);
				_pending_tab = null;
			}
		}));
		_browser.setText(pageText());
		EmbeddedDashboardContext.getInstance().setLoadtestResult(_result);
	}

	/**
	 * @return the browser showing the dashboard page, or null before the editor's controls are made
	 */
	public Browser getBrowser() {
		return _browser;
	}

	/**
	 * Shows the Report tab (once the page is loaded, if it is not yet).
	 */
	public void navigateToReportTab() {
		showTab(REPORT_TAB);
	}

	/**
	 * @return the title of the tab shown ("Summary" or "Report"), or null while the page loads
	 */
	public String getCurrentPageDescription() {
		if (!_loaded || _browser.isDisposed()) {
			return null;
		}
		Object title = _browser.evaluate("return window.dashboard ? window.dashboard.currentTabTitle() : null;");
		return title instanceof String ? (String) title : null;
	}

	/**
	 * @param callback told when the Report tab's Regenerate button is pressed, with the report's
	 *            configuration as JSON
	 */
	public void setReportGenerationCallback(Consumer<String> callback) {
		_report_generation_callback = callback;
	}

	/**
	 * @param callback told when the Report tab's Export button is pressed
	 */
	public void setExportDocxCallback(Runnable callback) {
		_export_docx_callback = callback;
	}

	@Override
	public void setFocus() {
		EmbeddedDashboardContext.getInstance().setLoadtestResult(_result);
		_browser.setFocus();
	}

	@Override
	public void dispose() {
		if (EmbeddedDashboardContext.getInstance().getLoadtestResult() == _result) {
			EmbeddedDashboardContext.getInstance().setLoadtestResult(null);
		}
		super.dispose();
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	private void showTab(String tab) {
		if (!_loaded) {
			_pending_tab = tab;
			return;
		}
		_browser.execute("window.dashboard.showTab('" + tab + "');");
	}

	/**
	 * @return the dashboard page, with the result's summary filled in
	 */
	private String pageText() {
		try (InputStream in = DashboardEditor.class.getResourceAsStream("dashboard.html")) {
			String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return page.replace("${name}", escapeHtml(_result.getName()))
				.replace("${start}", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(_result.getStartTime())))
				.replace("${duration}", (_result.getDuration() / 1000) + " s");
		} catch (IOException e) {
			Debug.log.out("DashboardEditor: unable to read dashboard.html", e);
			return "<html><body>The dashboard page is missing.</body></html>";
		}
	}

	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private LoadtestResult _result;
	private Browser _browser;
	private boolean _loaded;
	private String _pending_tab;
	private volatile Consumer<String> _report_generation_callback;
	private volatile Runnable _export_docx_callback;
}
