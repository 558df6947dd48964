package com.dalvinia.plugin.wpicore.editors.loadtestresults;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of a load test result editor: a result, by its name and the name of the
 * repository that holds it.
 */
public class LoadtestResultEditorInput implements IEditorInput {

	public LoadtestResultEditorInput(String repository_name, String result_name) {
		_repository_name = repository_name;
		_result_name = result_name;
	}

	public String getRepositoryName() {
		return _repository_name;
	}

	public String getResultName() {
		return _result_name;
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
		return _result_name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return _repository_name + ": " + _result_name;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LoadtestResultEditorInput)) {
			return false;
		}
		LoadtestResultEditorInput input = (LoadtestResultEditorInput) other;
		return _repository_name.equals(input._repository_name) && _result_name.equals(input._result_name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_repository_name, _result_name);
	}

	private final String _repository_name;
	private final String _result_name;
}
