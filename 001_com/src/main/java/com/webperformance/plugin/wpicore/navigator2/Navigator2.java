package com.webperformance.plugin.wpicore.navigator2;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.dashboard.DashboardEditor;
import com.dalvinia.plugin.wpicore.editors.EditorManager;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;

/**
 * The navigator's actions on what is selected in it. Call on the UI thread.
 */
public class Navigator2 {

	/**
	 * Opens (or brings to the front) the editors of the elements selected: a load test result
	 * opens in its dashboard ({@link DashboardEditor}).
	 *
	 * @param page the workbench page to open them in; null for the active window's
	 * @return true if every element selected was opened, false if one could not be (its
	 *         repository is not open, or its editor failed) or nothing is selected
	 */
	public static boolean open(NavigatorSelection selection, IWorkbenchPage page) {
		if (page == null) {
			page = EditorManager.getActivePage();
		}
		boolean opened = !selection.isEmpty();
		for (LoadtestResult result : selection.getSelectedLoadtestResults()) {
			Repository repository = findRepository(result);
			if (repository == null) {
				Debug.log.out("Navigator2.open() - no open repository holds " + result.getName());
				opened = false;
				continue;
			}
			try {
				page.openEditor(new LoadtestResultEditorInput(repository.getShortName(), result.getName()), DashboardEditor.ID);
			} catch (PartInitException e) {
				Debug.log.out("Navigator2.open() - unable to open " + result.getName(), e);
				opened = false;
			}
		}
		return opened;
	}

	/**
	 * @return the open repository that holds the result, or null
	 */
	private static Repository findRepository(LoadtestResult result) {
		for (Repository repository : RepositoryManager.getInstance().getRepositoryList()) {
			if (repository.getTestResultList().contains(result)) {
				return repository;
			}
		}
		return null;
	}
}
