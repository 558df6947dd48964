package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.dalvinia.plugin.wpicore.editors.RepositoryItemEditorInput;

/**
 * The input of the {@link LoadtestConfigEditor}: a load profile, by its name and the name of
 * the repository that holds it.
 */
public class LoadtestConfigEditorInput extends RepositoryItemEditorInput {

	public LoadtestConfigEditorInput(String repository_name, String profile_name) {
		super(repository_name, profile_name);
	}

	public String getProfileName() {
		return getName();
	}
}
