package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Builds the test case of a replay from the pages and transactions the virtual user plays:
 * the changes are queued and made on the updater's own thread, in order.
 */
public class TestcaseUpdater implements Runnable
{
	public TestcaseUpdater(HTTPTestCase testcase)
	{
		_testcase = testcase;
	}

	/**
	 * Start the thread that makes the changes.
	 */
	public synchronized void start()
	{
		if (_thread != null) {
			return;
		}
		_thread = new Thread(this, "TestcaseUpdater " + _testcase.getName());
		_thread.setDaemon(true);
		_thread.start();
	}

	/**
	 * Stop the thread once the changes scheduled so far are made.
	 */
	public void dispose()
	{
		_updates.add(STOP);
	}

	public void scheduleUpdate(TestcaseUpdate update)
	{
		_updates.add(update);
	}

	/**
	 * Add the page at the end of the test case.
	 */
	public void addPage(final WebPage page)
	{
		scheduleUpdate(new TestcaseUpdate(page) {
			@Override
			public void update(HTTPTestCase testcase)
			{
				testcase.add(page);
			}
		});
	}

	/**
	 * Add the transaction to the page, after the given one (first when it is null).
	 */
	public void addTransaction(final WebPage page, final HttpTransaction txn, final HttpTransaction after)
	{
		scheduleUpdate(new TestcaseUpdate(page) {
			@Override
			public void update(HTTPTestCase testcase)
			{
				int index = 0;
				if (after != null) {
					int after_index = page.findTransaction(after);
					index = (after_index < 0) ? page.getCompositeSize() : after_index + 1;
				}
				page.add(txn, index);
			}
		});
	}

	/**
	 * Replace a transaction of the page by its new version.
	 */
	public void replaceTransaction(final WebPage page, final HttpTransaction txn, final HttpTransaction former)
	{
		scheduleUpdate(new TestcaseUpdate(page) {
			@Override
			public void update(HTTPTestCase testcase)
			{
				int index = page.findTransaction(former);
				if (index >= 0) {
					page.set(index, txn);
				}
				else {
					page.add(txn);
				}
			}
		});
	}

	/**
	 * Make the transaction the page's own (the one that loaded its document).
	 */
	public void setPageTransaction(final WebPage page, final HttpTransaction txn)
	{
		scheduleUpdate(new TestcaseUpdate(page) {
			@Override
			public void update(HTTPTestCase testcase)
			{
				if (txn != null && page.findTransaction(txn) >= 0) {
					page.setPageTransaction(txn);
				}
			}
		});
	}

	public void run()
	{
		while (true) {
			TestcaseUpdate update;
			try {
				update = _updates.take();
			}
			catch (InterruptedException e) {
				return;
			}
			if (update == STOP) {
				return;
			}
			try {
				update.update(_testcase);
			}
			catch (RuntimeException e) {
				Debug.log.out("TestcaseUpdater - " + update + " failed", e);
			}
		}
	}

	private final HTTPTestCase _testcase;
	private final LinkedBlockingQueue<TestcaseUpdate> _updates = new LinkedBlockingQueue<TestcaseUpdate>();
	private Thread _thread;

	private static final TestcaseUpdate STOP = new TestcaseUpdate(null) {
		@Override
		public void update(HTTPTestCase testcase)
		{
		}
	};
}
