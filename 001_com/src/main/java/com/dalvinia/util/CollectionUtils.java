package com.dalvinia.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static conveniences for collections.
 */
public class CollectionUtils
{
	/**
	 * @return the first element the collection's iterator returns, or null if it is empty.
	 */
	public static <T> T first(Collection<T> collection)
	{
		Iterator<T> iterator = collection.iterator();
		return iterator.hasNext() ? iterator.next() : null;
	}

	/**
	 * @return the last element of the list, or null if it is empty.
	 */
	public static <T> T last(List<T> list)
	{
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}
}
