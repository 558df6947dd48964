package com.dalvinia.plugin.wpicore;

import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import java.io.File;

import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.eclipse.ui.application.IWorkbenchConfigurer;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;

/**
 * Opens the load tester's window in its perspective and, once the workbench is up, the
 * repositories given on the command line (a new one for a file that does not exist yet) and
 * the first test case of the first one.
 */
public class LoadTesterWorkbenchAdvisor extends WorkbenchAdvisor {

	public LoadTesterWorkbenchAdvisor(String[] args) {
		_args = args != null ? args : new String[0];
	}

	@Override
	public String getInitialWindowPerspectiveId() {
		return LoadTesterPerspective.ID;
	}

	@Override
	public void initialize(IWorkbenchConfigurer configurer) {
		configurer.setSaveAndRestore(false);
	}

	@Override
	public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
		return new WorkbenchWindowAdvisor(configurer) {
			@Override
			public ActionBarAdvisor createActionBarAdvisor(IActionBarConfigurer action_bars) {
				return new LoadTesterActionBarAdvisor(action_bars);
			}

			@Override
			public void preWindowOpen() {
				getWindowConfigurer().setTitle("Load Tester");
				getWindowConfigurer().setShowStatusLine(false);
			}
		};
	}

	@Override
	public void postStartup() {
		Repository first = null;
		for (String arg : _args) {
			if (!arg.endsWith(".wpt")) {
				continue;
			}
			try {
				Repository repo;
				if (new File(arg).exists()) {
					repo = RepositoryManager.getInstance().openWptRepository(arg, null);
				} else {
					// a new, empty repository: written to its file when it is saved
					repo = new Repository(arg);
					RepositoryManager.getInstance().getRepositoryList().add(repo);
				}
				if (first == null) {
					first = repo;
				}
			} catch (Exception e) {
				Debug.log.out("LoadTesterWorkbenchAdvisor.postStartup() - unable to open " + arg, e);
			}
		}
		if (first != null && !first.getTestcaseList().isEmpty()) {
			EditorManager.getInstance().openTestcaseEditor(first, first.getTestcaseList().get(0));
		}
	}

	private final String[] _args;
}
