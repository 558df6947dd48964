package com.dalvinia.plugin.wpicore.editors;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.util.Debug;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor;
import com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditorInput;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditor;
import com.dalvinia.plugin.wpicore.editors.testcase.TestcaseEditorInput;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.repository.Repository;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Opens the load tester's editors. Call on the UI thread.
 */
public class EditorManager {

	public static synchronized EditorManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new EditorManager();
		}
		return INSTANCE;
	}

	/**
	 * Opens (or brings to the front) the editor of a test case.
	 * 
	 * @return the editor, or null if it could not be opened
	 */
	public TestcaseEditor openTestcaseEditor(Repository repository, HTTPTestCase testcase) {
		try {
			IEditorPart editor = getActivePage().openEditor(new TestcaseEditorInput(repository.getShortName(), testcase.getName()), TestcaseEditor.ID);
			return editor instanceof TestcaseEditor ? (TestcaseEditor) editor : null;
		} catch (PartInitException e) {
			Debug.log.out("EditorManager.openTestcaseEditor() - unable to open " + testcase.getName(), e);
			return null;
		}
	}

	/**
	 * Opens the editor of the test case of the selection and selects the transaction in it.
	 */
	public void showInTestcaseEditor(TransactionSelection selection) {
		TestcaseEditor editor = openTestcaseEditor(selection.getRepository(), selection.getRootOrReplayTestcase());
		if (editor != null) {
			editor.getSite().getSelectionProvider().setSelection(selection);
		}
	}

	/**
	 * Opens the load-test configuration editor of a load profile beside the editor that is
	 * active, which stays active.
	 * 
	 * @param refresh whether an editor already open for the profile shows it again as it is now
	 * @throws PartInitException if the editor can't be opened
	 */
	public LoadtestConfigEditor openLoadtestConfigEditor(Repository repository, LoadProfile profile, boolean refresh) throws PartInitException {
		IWorkbenchPage page = getActivePage();
		IEditorPart active = page.getActiveEditor();
		LoadtestConfigEditor editor = (LoadtestConfigEditor) page.openEditor(
				new LoadtestConfigEditorInput(repository.getShortName(), profile.getName()), LoadtestConfigEditor.ID, false);
		if (active != null && active != editor) {
			page.activate(active);
		}
		if (refresh) {
			editor.refresh();
		}
		return editor;
	}

	/**
	 * @return the page of the active workbench window, or of the first one if none is active
	 */
	public static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		if (window == null) {
			window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];
		}
		return window.getActivePage();
	}

	private static EditorManager INSTANCE = null;
}
