package com.dalvinia.util.threads;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads in a given thread group, named by a prefix and a
 * number: "ec2-1", "ec2-2", ... Without a prefix, the group's name is used.
 */
public class SimpleThreadFactory implements ThreadFactory
{
	public void setThreadGroup(ThreadGroup group)
	{
		_group = group;
	}

	public void setThreadNamePrefix(String prefix)
	{
		_prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable runnable)
	{
		ThreadGroup group = _group != null ? _group : Thread.currentThread().getThreadGroup();
		String prefix = _prefix != null ? _prefix : group.getName() + "-";
		Thread thread = new Thread(group, runnable, prefix + _count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}

	private volatile ThreadGroup _group;
	private volatile String _prefix;
	private final AtomicInteger _count = new AtomicInteger();
}
