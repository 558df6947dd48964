package com.dalvinia.datamodel.metrics.operation;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Stores the samples of tests into their results and tells the listeners of the results
 * about them, on a thread of its own.  Changes to the metric sets of results are made while
 * holding its modification lock.
 */
public class MetricStorageService
{
	private MetricStorageService()
	{
	}

	/**
	 * @return the lock held while metric sets of results are changed
	 */
	public static Object getModificationLock()
	{
		return MODIFICATION_LOCK;
	}

	/**
	 * @return the flusher that waits for the notifications given so far
	 */
	public static Flusher getFlusher()
	{
		return FLUSHER;
	}

	/**
	 * Waits for the notifications of the service.
	 */
	public static class Flusher
	{
		/**
		 * Waits until the notifications given before this call have been made.
		 * @return false if they took longer than the time-out
		 * @throws InterruptedException if interrupted while waiting
		 */
		public boolean finish(long timeout, TimeUnit unit) throws InterruptedException
		{
			final CountDownLatch done = new CountDownLatch(1);
			NOTIFIER.execute(new Runnable() {
				public void run()
				{
					done.countDown();
				}
			});
			return done.await(timeout, unit);
		}
	}

	private static final Object MODIFICATION_LOCK = new Object();
	private static final Flusher FLUSHER = new Flusher();
	private static final ExecutorService NOTIFIER = Executors.newSingleThreadExecutor(r -> {
		Thread thread = new Thread(r, "MetricStorageService");
		thread.setDaemon(true);
		return thread;
	});
}
