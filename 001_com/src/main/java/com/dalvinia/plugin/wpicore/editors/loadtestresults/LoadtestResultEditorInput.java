package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import com.dalvinia.plugin.wpicore.editors.RepositoryItemEditorInput;

/**
 * The input of a load test result editor: a result, by its name and the name of the
 * repository that holds it.
 */
public class LoadtestResultEditorInput extends RepositoryItemEditorInput {

	public LoadtestResultEditorInput(String repository_name, String result_name) {
		super(repository_name, result_name);
	}

	public String getResultName() {
		return getName();
	}
}
