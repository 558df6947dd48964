package org.apache.commons.collections;

import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the {@code ListObserver} of the commons-collections build the
 * load tester shipped with; no served commons-collections holds it. It is
 * told of each change of an {@link ObservableList} it observes.
 */
public interface ListObserver {

	/**
	 * An observer of the list failed while it was told of a change.
	 * 
	 * @param list the observed list
	 * @param message what went wrong
	 * @param type the kind of failure ({@link ObservableList#OBSERVER_FAILED})
	 */
	void error(List list, String message, int type);

	/**
	 * Only the elements of the collection were kept in the list.
	 */
	void elementsRetained(List list, Collection collection);

	/**
	 * The elements of the collection were removed from the list.
	 */
	void elementsRemoved(List list, Collection collection);

	/**
	 * All elements were removed from the list.
	 */
	void elementsRemoved(List list);

	/**
	 * Elements were added to the list.
	 * 
	 * @param start_index the index of the first element added
	 * @param num_added how many elements were added
	 */
	void elementsAdded(List list, int start_index, int num_added);

	/**
	 * The element at the index was replaced.
	 */
	void elementReplaced(List list, int index);

	/**
	 * The element was removed from the index.
	 */
	void elementRemoved(List list, Object element, int index);
}
