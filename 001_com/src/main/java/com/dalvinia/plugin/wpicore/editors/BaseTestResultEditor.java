package com.dalvinia.plugin.wpicore.editors;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.plugin.wpicore.editors.loadtestresults.LoadtestResultEditorInput;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;

import org.eclipse.ui.part.EditorPart;

/**
 * The base of the editors that show a load test result ({@link LoadtestResultEditorInput}).
 */
public abstract class BaseTestResultEditor extends EditorPart {

	/**
	 * @return the result the editor shows, or null if its repository is closed.
	 */
	public LoadtestResult getTestResult() {
		LoadtestResultEditorInput input = (LoadtestResultEditorInput) getEditorInput();
		Repository repository = RepositoryManager.getInstance().getRepository(input.getRepositoryName());
		return repository != null ? repository.getTestResult(input.getResultName()) : null;
	}
}
