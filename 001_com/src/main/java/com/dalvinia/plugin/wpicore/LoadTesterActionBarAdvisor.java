package com.dalvinia.plugin.wpicore;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.browser.BrowserLaunchContext;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.recorder.Recorder;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;

/**
 * The load tester's menus: File → Save and Exit, Record → Record and Stop Recording, Window → Preferences.
 */
public class LoadTesterActionBarAdvisor extends ActionBarAdvisor {

	public LoadTesterActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		_save = ActionFactory.SAVE.create(window);
		register(_save);
		_exit = ActionFactory.QUIT.create(window);
		register(_exit);
		_preferences = ActionFactory.PREFERENCES.create(window);
		register(_preferences);
		_window = window;
		_record = new Action("&Record") {
			@Override
			public void run() {
				record();
			}
		};
		_stop_recording = new Action("&Stop Recording") {
			@Override
			public void run() {
				stopRecording();
			}
		};
		_stop_recording.setEnabled(false);
	}

	@Override
	protected void fillMenuBar(IMenuManager menu_bar) {
		MenuManager file = new MenuManager("&File", "file");
		file.add(_save);
		file.add(_exit);
		menu_bar.add(file);
		MenuManager record = new MenuManager("&Record", "record");
		record.add(_record);
		record.add(_stop_recording);
		menu_bar.add(record);
		MenuManager window = new MenuManager("&Window", "window");
		window.add(_preferences);
		menu_bar.add(window);
	}

	/**
	 * Starts recording a new test case into the repository of the test case open (or the first
	 * repository open), through the recorder's proxy, and launches the browser through it.
	 */
	void record() {
		Repository repository = getRecordingRepository();
		if (repository == null) {
			MessageDialog.openInformation(_window.getShell(), "Record", "Open a repository to record into.");
			return;
		}
		InputDialog name = new InputDialog(_window.getShell(), "Record", "Name of the test case:",
			"Recording " + (repository.getTestcaseList().size() + 1), null);
		if (name.open() != Window.OK)
			return;
		Recorder recorder;
		try {
			synchronized (LoadTesterActionBarAdvisor.class) {
				if (!_recorder_initialized) {
					Recorder.initialize();
					_recorder_initialized = true;
				}
			}
			recorder = Recorder.getInstance();
		} catch (Exception e) {
			Debug.log.out("LoadTesterActionBarAdvisor.record() - unable to start the recorder", e);
			MessageDialog.openError(_window.getShell(), "Record", "The recorder could not start: " + e.getMessage());
			return;
		}
		_recording = new HTTPTestCase(name.getValue());
		_recording_repository = repository;
		recorder.setTestcase(_recording);
		recorder.setRepository(repository);
		recorder.setRecording(true);
		_record.setEnabled(false);
		_stop_recording.setEnabled(true);

		String ports = "HTTP proxy: 127.0.0.1:" + recorder.getHttpPort() + "\nHTTPS proxy: 127.0.0.1:" + recorder.getHttpsPort();
		String launched = launchBrowser(recorder);
		MessageDialog.openInformation(_window.getShell(), "Recording",
			"Recording \"" + _recording.getName() + "\" into " + repository.getShortName() + ".\n\n" + ports + "\n\n"
			+ (launched != null ? "Browsing with " + launched + " through the recorder."
			                    : "Point the browser's proxy settings at these ports.")
			+ "\nThe root certificate for HTTPS: http://" + SystemProperties.getInstance().getRootcaCerHPQ());
	}

	/**
	 * Stops the recording and opens the test case recorded, added to its repository, in its editor.
	 */
	void stopRecording() {
		Recorder.getInstance().setRecording(false);
		_record.setEnabled(true);
		_stop_recording.setEnabled(false);
		HTTPTestCase recorded = _recording;
		Repository repository = _recording_repository;
		_recording = null;
		_recording_repository = null;
		if (recorded == null)
			return;
		repository.addTestcase(recorded);
		EditorManager.getInstance().openTestcaseEditor(repository, recorded);
	}

	/**
	 * @return the repository of the test case in the editor in front, else the first repository open; null if none is open
	 */
	private Repository getRecordingRepository() {
		IEditorPart editor = _window.getActivePage() == null ? null : _window.getActivePage().getActiveEditor();
		IEditorInput input = editor == null ? null : editor.getEditorInput();
		if (input instanceof TestcaseEditorInput) {
			Repository repository = RepositoryManager.getInstance().getRepository(((TestcaseEditorInput) input).getRepositoryName());
			if (repository != null)
				return repository;
		}
		for (Repository repository : RepositoryManager.getInstance().getRepositoryList())
			if (!repository.isClosed())
				return repository;
		return null;
	}

	/**
	 * Launches the browser used for recording, with the recorder's proxies.
	 * 
	 * @return the browser's name, or null if none could be launched
	 */
	private static String launchBrowser(Recorder recorder) {
		Browser browser = null;
		for (Browser known : BrowserConfigurationManager.getInstance().getBrowsers())
			if (known.getType() == BrowserConfigurationManager.getInstance().getDefaultBrowser())
				browser = known;
		if (browser == null) {
			BrowserConfigurationManager.getInstance().autoDetect();
			for (Browser known : BrowserConfigurationManager.getInstance().getBrowsers())
				if (known.getType() == BrowserConfigurationManager.getInstance().getDefaultBrowser())
					browser = known;
		}
		if (browser == null)
			return null;
		browser.setProxySettings(new BrowserProxySettings(true, new ArrayList<String>(Arrays.asList(
			"http=127.0.0.1:" + recorder.getHttpPort(), "https=127.0.0.1:" + recorder.getHttpsPort())), null, true, true, "Recorder"));
		recorder.setBrowser(browser);
		try {
			browser.displayURL("about:blank", BrowserLaunchContext.EXTERNAL_RECORDING_WINDOW);
			return browser.getName();
		} catch (Exception e) {
			Debug.log.out("LoadTesterActionBarAdvisor.launchBrowser() - unable to launch " + browser.getName(), e);
			return null;
		}
	}

	private static boolean _recorder_initialized;
	private IWorkbenchWindow _window;
	private IAction _record;
	private IAction _stop_recording;
	private HTTPTestCase _recording;
	private Repository _recording_repository;
	private IAction _save;
	private IAction _exit;
	private IAction _preferences;
}
