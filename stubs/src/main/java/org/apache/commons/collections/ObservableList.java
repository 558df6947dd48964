package org.apache.commons.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the observable list of the commons-collections build the load
 * tester shipped with; no served commons-collections holds it. A list that
 * tells its {@link ListObserver}s of each change, after the change is made.
 * An observer that fails does not keep the others from being told; they are
 * told of the failure.
 */
public class ObservableList<E> extends AbstractList<E> {

	/**
	 * The type of error reported when an observer failed.
	 */
	public static final int OBSERVER_FAILED = 1;

	public void addObserver(ListObserver observer) {
		_observers.add(observer);
	}

	public void removeObserver(ListObserver observer) {
		_observers.remove(observer);
	}

	@Override
	public E get(int index) {
		return _elements.get(index);
	}

	@Override
	public int size() {
		return _elements.size();
	}

	@Override
	public void add(int index, E element) {
		_elements.add(index, element);
		modCount++;
		notifyObservers(o -> o.elementsAdded(this, index, 1));
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> elements) {
		boolean changed = _elements.addAll(index, elements);
		if (changed) {
			modCount++;
			notifyObservers(o -> o.elementsAdded(this, index, elements.size()));
		}
		return changed;
	}

	@Override
	public E set(int index, E element) {
		E former = _elements.set(index, element);
		notifyObservers(o -> o.elementReplaced(this, index));
		return former;
	}

	@Override
	public E remove(int index) {
		E element = _elements.remove(index);
		modCount++;
		notifyObservers(o -> o.elementRemoved(this, element, index));
		return element;
	}

	@Override
	public boolean removeAll(Collection<?> elements) {
		boolean changed = _elements.removeAll(elements);
		if (changed) {
			modCount++;
			notifyObservers(o -> o.elementsRemoved(this, elements));
		}
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> elements) {
		boolean changed = _elements.retainAll(elements);
		if (changed) {
			modCount++;
			notifyObservers(o -> o.elementsRetained(this, elements));
		}
		return changed;
	}

	@Override
	public void clear() {
		_elements.clear();
		modCount++;
		notifyObservers(o -> o.elementsRemoved(this));
	}

	private interface Notification {
		void tell(ListObserver observer);
	}

	private void notifyObservers(Notification notification) {
		List<RuntimeException> failures = new ArrayList<>();
		for (ListObserver observer : _observers) {
			try {
				notification.tell(observer);
			} catch (RuntimeException e) {
				failures.add(e);
			}
		}
		for (RuntimeException failure : failures) {
			for (ListObserver observer : _observers) {
				try {
					observer.error(this, String.valueOf(failure), OBSERVER_FAILED);
				} catch (RuntimeException e) {
					// an observer that fails to take an error report is left alone
				}
			}
		}
	}

	private final List<E> _elements = new ArrayList<>();
	private final List<ListObserver> _observers = new CopyOnWriteArrayList<>();
}
