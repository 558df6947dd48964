package com.dalvinia.plugin.wpicore.editors.loadtest;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of the {@link LoadtestConfigEditor}: a load profile, by its name and the name of
 * the repository that holds it.
 */
public class LoadtestConfigEditorInput implements IEditorInput {

	public LoadtestConfigEditorInput(String repository_name, String profile_name) {
		_repository_name = repository_name;
		_profile_name = profile_name;
	}

	public String getRepositoryName() {
		return _repository_name;
	}

	public String getProfileName() {
		return _profile_name;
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
		return _profile_name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return _repository_name + ": " + _profile_name;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof LoadtestConfigEditorInput)) {
			return false;
		}
		LoadtestConfigEditorInput input = (LoadtestConfigEditorInput) other;
		return _repository_name.equals(input._repository_name) && _profile_name.equals(input._profile_name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_repository_name, _profile_name);
	}

	private final String _repository_name;
	private final String _profile_name;
}
