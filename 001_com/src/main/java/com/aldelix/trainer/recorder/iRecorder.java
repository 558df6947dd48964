package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.repository.Repository;

/**
 * A recorder of test cases: records what a browser does, into the test case given, while recording.
 */
public interface iRecorder
{
	/**
	 * Starts or stops the recording.
	 */
	void setRecording(boolean recording);

	boolean getRecording();

	/**
	 * @return the test case being recorded, or null when not recording
	 */
	HTTPTestCase getCurrentTestcase();

	/**
	 * The repository the test case recorded goes to.
	 */
	void setRepository(Repository repository);

	Repository getRepository();

	/**
	 * The browser that records.
	 */
	void setBrowser(Browser browser);

	Browser getBrowser();

	/**
	 * Told of each transaction's progress through the recorder's connections to the servers.
	 */
	void addTransactionListener(TransactionListener listener);

	void removeTransactionListener(TransactionListener listener);

	iConnectionMonitor getMonitor();

	RecordingHealth getRecordingHealthInfo();
}
