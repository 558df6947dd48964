package com.dalvinia.plugin.wpicore.editors.testcase;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of the {@link TestcaseEditor}: a test case, by its name and the name of the
 * repository that holds it.
 */
public class TestcaseEditorInput implements IEditorInput {

	public TestcaseEditorInput(String repository_name, String testcase_name) {
		_repository_name = repository_name;
		_testcase_name = testcase_name;
	}

	public String getRepositoryName() {
		return _repository_name;
	}

	public String getTestcaseName() {
		return _testcase_name;
	}

	@Override
	public boolean exists() {
		return false;
	}

	@Override
	public ImageDescriptor getImageDescriptor() {
		return ImageDescriptor.getMissingImageDescriptor();
	}

	@Override
	public String getName() {
		return _testcase_name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return _repository_name + ": " + _testcase_name;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof TestcaseEditorInput)) {
			return false;
		}
		TestcaseEditorInput input = (TestcaseEditorInput) other;
		return _repository_name.equals(input._repository_name) && _testcase_name.equals(input._testcase_name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_repository_name, _testcase_name);
	}

	private final String _repository_name;
	private final String _testcase_name;
}
