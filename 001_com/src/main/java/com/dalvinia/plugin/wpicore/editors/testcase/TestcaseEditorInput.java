package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.editors.RepositoryItemEditorInput;

/**
 * The input of the {@link TestcaseEditor}: a test case, by its name and the name of the
 * repository that holds it.
 */
public class TestcaseEditorInput extends RepositoryItemEditorInput {

	public TestcaseEditorInput(String repository_name, String testcase_name) {
		super(repository_name, testcase_name);
	}

	public String getTestcaseName() {
		return getName();
	}
}
