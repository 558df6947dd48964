package com.aldelix.trainer.recorder;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Told what a {@link Recorder} records, as it goes.
 */
public interface iHTTPRecorderListener
{
	/**
	 * The recorder started: its proxies are listening or a recording started.
	 */
	void started();

	/**
	 * The recording stopped and its last transactions have been added to the test case.
	 */
	void stopped();

	/**
	 * A transaction was recorded.
	 */
	void finishedCommand(HttpTransaction txn);

	/**
	 * The transaction just recorded started a new page.
	 */
	void finishedWebPage(WebPage page);
}
