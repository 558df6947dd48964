package com.dalvinia.plugin.wpicore.editors;

import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

/**
 * The input of an editor of an item of a repository (a test case, a load profile, a load test
 * result): the item, by its name and the name of the repository that holds it. Inputs of
 * different kinds are never equal, even for items of the same name.
 */
public abstract class RepositoryItemEditorInput implements IEditorInput {

	protected RepositoryItemEditorInput(String repository_name, String item_name) {
		_repository_name = repository_name;
		_item_name = item_name;
	}

	public String getRepositoryName() {
		return _repository_name;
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
		return _item_name;
	}

	@Override
	public IPersistableElement getPersistable() {
		return null;
	}

	@Override
	public String getToolTipText() {
		return _repository_name + ": " + _item_name;
	}

	@Override
	public <T> T getAdapter(Class<T> adapter) {
		return null;
	}

	@Override
	public boolean equals(Object other) {
		if (other == null || other.getClass() != getClass()) {
			return false;
		}
		RepositoryItemEditorInput input = (RepositoryItemEditorInput) other;
		return _repository_name.equals(input._repository_name) && _item_name.equals(input._item_name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getClass(), _repository_name, _item_name);
	}

	private final String _repository_name;
	private final String _item_name;
}
