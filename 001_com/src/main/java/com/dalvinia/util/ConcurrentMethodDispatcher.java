package com.dalvinia.util;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A {@link MethodDispatcher} whose targets may be added, removed and called
 * from any number of threads at once. A call goes to the targets present when
 * it started.
 */
public class ConcurrentMethodDispatcher extends MethodDispatcher
{
	public ConcurrentMethodDispatcher(Class<?> type)
	{
		super(type, new CopyOnWriteArrayList<>());
	}
}
