package com.dalvinia.repository;

/**
 * Told when items (test cases, datasets...) are added to or removed from a {@link Repository}.
 */
public interface RepositoryListener {

	void itemAdded(Repository repo, Object item);

	void itemRemoved(Repository repo, Object item);
}
