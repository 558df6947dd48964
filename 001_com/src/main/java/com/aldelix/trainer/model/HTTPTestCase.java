package com.aldelix.trainer.model;

import com.aldelix.model.iComposite;
import com.aldelix.net.WebPage;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.realbrowsers.model.testcase.ITestcase;
import com.dalvinia.trainer.playback.SavedSslConnectionPreferences;
import com.dalvinia.util.Clock;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A test case: the web pages a user visited, each with the transactions made
 * to load it, and the replays of it.
 */
public class HTTPTestCase implements iComposite, ITestcase, Serializable {

	private static final long serialVersionUID = 1L;

	public HTTPTestCase(String name) {
		_name = name;
	}
	
	public String getName() {
		return _name;
	}
	
	public void setName(String name) {
		_name = name;
	}
	
	
	//-------------------------------------------------------------------------------------
	// Timing of a test case built by a replay
	
	
	/**
	 * Marks the start of the replay that builds this test case.
	 * 
	 * @param time when it started, read from the given clock
	 */
	public void start(long time, Clock clock) {
		_start_NT = time;
		_stop_NT = 0;
	}
	
	/**
	 * Marks the end of the replay that builds this test case: now.
	 */
	public void stop() {
		_stop_NT = System.nanoTime();
	}
	
	
	//-------------------------------------------------------------------------------------
	// Recording
	
	
	/**
	 * Marks the start of the recording of this test case.
	 * 
	 * @param time when it started (milliseconds since the epoch)
	 */
	public void start(long time) {
		_start_time = time;
		_stop_time = 0;
	}
	
	/**
	 * @param time when the first transaction of the recording started (milliseconds since the epoch)
	 */
	public void setStartTime(long time) {
		_start_time = time;
	}
	
	/**
	 * @param time when the last transaction of the recording ended (milliseconds since the epoch)
	 */
	public void setStopTime(long time) {
		_stop_time = time;
	}
	
	/**
	 * @param use_sni whether the recording's SSL connections named their server (SNI)
	 */
	public void setUseSNI(boolean use_sni) {
		_use_sni = use_sni;
	}
	
	/**
	 * @param size the receive buffer size of the recording's sockets, 0 for the system's default
	 */
	public void setSocketReceiveBufferSize(int size) {
		_socket_receive_buffer_size = size;
	}
	
	/**
	 * @param preferences the SSL preferences the recording's connections used
	 */
	public void setSslConnectionPreferences(SavedSslConnectionPreferences preferences) {
		_ssl_preferences = preferences;
	}
	
	
	//-------------------------------------------------------------------------------------
	// Pages
	
	
	/**
	 * Adds a page at the end of the test case.
	 */
	public void add(WebPage page) {
		_pages.add(page);
	}
	
	/**
	 * Inserts a page at the given index; the pages from there on move one place up.
	 * 
	 * @param page the page, a {@link WebPage}
	 */
	public void add(iComposite page, int index) {
		_pages.add(index, (WebPage) page);
	}
	
	/**
	 * Removes the page at the given index.
	 */
	public void remove(int index) {
		_pages.remove(index);
	}
	
	public WebPage getPage(int index) {
		return _pages.get(index);
	}
	
	public int getNumberPages() {
		return _pages.size();
	}
	
	/**
	 * @return the pages of the test case, in order (not a copy: do not change it).
	 */
	public List<WebPage> getWebPages() {
		return _pages;
	}
	
	public Enumeration<WebPage> getChildren() {
		return Collections.enumeration(_pages);
	}
	
	public int getCompositeSize() {
		return _pages.size();
	}
	
	/**
	 * @return the index of the page that holds the transaction, or -1 if it is in no page of this test case.
	 */
	public int findContainingPageIndex(HttpTransaction txn) {
		for (int i = 0; i < _pages.size(); i++) {
			if (_pages.get(i).findTransaction(txn) >= 0) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * @return the number of transactions in all pages.
	 */
	public int getNumberTransactions() {
		int count = 0;
		for (WebPage page : _pages) {
			count += page.getCompositeSize();
		}
		return count;
	}
	
	/**
	 * @return the number of hits: the transactions of all pages that were sent to the server
	 *         and answered, i.e. that hold a response.
	 */
	public int getNumHits() {
		int count = 0;
		for (WebPage page : _pages) {
			for (HttpTransaction txn : page.getTransactions()) {
				if (txn.getResponse() != null) {
					count++;
				}
			}
		}
		return count;
	}
	
	/**
	 * Gives each transaction that has no id yet (0, also in test cases saved before they were
	 * given) one that no other transaction of the test case has.
	 */
	public void assignTransactionIds() {
		int last = 0;
		for (WebPage page : _pages) {
			for (HttpTransaction txn : page.getTransactions()) {
				last = Math.max(last, txn.getTransactionId());
			}
		}
		for (WebPage page : _pages) {
			for (HttpTransaction txn : page.getTransactions()) {
				if (txn.getTransactionId() == 0) {
					txn.setTestId(++last);
				}
			}
		}
	}
	
	/**
	 * @return the title of a page: the one the user gave it, or else the title of its page transaction.
	 */
	public String getTitle(WebPage page) {
		return page.getUserDefinedTitle();
	}
	
	/**
	 * @return the title of the page that holds the transaction, or the title of the transaction
	 *         itself if it is in no page of this test case.
	 */
	public String getTitle(HttpTransaction txn) {
		int index = findContainingPageIndex(txn);
		if (index >= 0) {
			return getTitle(_pages.get(index));
		}
		if (txn.getTitle() != null) {
			return txn.getTitle();
		}
		return txn.extractTitle(false);
	}
	
	/**
	 * @return true if a transaction of the test case holds a datasource made by the given author.
	 */
	public boolean hasDataSourceAuthor(Object author) {
		for (WebPage page : _pages) {
			for (HttpTransaction txn : page.getTransactions()) {
				if (txn.hasDataSourceAuthor(author)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * @return the host that most transactions of the test case go to (the application
	 *         under test): that of the request line's URL, or else of the Host header;
	 *         null if the test case has no transactions.
	 */
	public static String computeMainApp(HTTPTestCase testcase) {
		Map<String, Integer> counts = new HashMap<String, Integer>();
		String main = null;
		int main_count = 0;
		for (WebPage page : testcase._pages) {
			for (HttpTransaction txn : page.getTransactions()) {
				if (txn.getRequest() == null || txn.getRequest().getRequestLine().getUrl() == null) {
					continue;
				}
				String host = txn.getRequest().getRequestLine().getUrl().getHost();
				byte[] header_host = txn.getRequest().getHeaders().getHostBytes();
				if (host == null && header_host != null) {
					host = new String(header_host);
				}
				if (host == null) {
					continue;
				}
				int count = counts.merge(host, 1, Integer::sum);
				if (count > main_count) {
					main = host;
					main_count = count;
				}
			}
		}
		return main;
	}
	
	
	//-------------------------------------------------------------------------------------
	// Configuration
	
	
	/**
	 * @return true if the test case has been configured for replay (datasources and
	 *         extractors assigned to its dynamic fields).
	 */
	public boolean isConfigured() {
		return _configured;
	}
	
	public void setConfigured(boolean configured) {
		_configured = configured;
	}
	
	/**
	 * @return the duration goal of the pages that have none of their own, or null.
	 */
	public PageDurationGoal getDefaultDurationGoal() {
		return _default_duration_goal;
	}
	
	public void setDefaultDurationGoal(PageDurationGoal goal) {
		_default_duration_goal = goal;
	}
	
	
	//-------------------------------------------------------------------------------------
	// Replays
	
	
	/**
	 * Adds a replay of this test case.
	 * 
	 * @param replayed the test case built while replaying this one
	 * @return the replay
	 */
	public HTTPTestCaseReplay addReplay(HTTPTestCase replayed) {
		HTTPTestCaseReplay replay = new HTTPTestCaseReplay(replayed);
		_replays.add(replay);
		return replay;
	}
	
	/**
	 * @return the replays, oldest first (not a copy: do not change it).
	 */
	public List<HTTPTestCaseReplay> getReplays() {
		return _replays;
	}
	
	public int getNumberReplays() {
		return _replays.size();
	}
	
	/**
	 * @return the test case built by the replay at the given index.
	 */
	public HTTPTestCase getReplayTestcase(int index) {
		return _replays.get(index).getTestcase();
	}
	
	/**
	 * @return true if a replay of this test case has the given name.
	 */
	public boolean replayExists(String name) {
		for (HTTPTestCaseReplay replay : _replays) {
			if (name.equals(replay.getTestcase().getName())) {
				return true;
			}
		}
		return false;
	}
	
	public void removeAllReplays() {
		_replays.clear();
	}
	
	
	/**
	 * @return a copy of this test case, of its pages and transactions and of its replays.
	 * @throws CloneNotSupportedException if a part of the test case cannot be copied
	 */
	public Object deepClone() throws CloneNotSupportedException {
		try {
			return new PreparedObjectSerializer<HTTPTestCase>(this).getObject();
		} catch (IOException e) {
			CloneNotSupportedException failure = new CloneNotSupportedException("HTTPTestCase.deepClone() - unable to copy the test case " + _name + ": " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	
	private String _name;
	private long _start_NT;
	private long _stop_NT;
	private final List<WebPage> _pages = new ArrayList<WebPage>();
	private final List<HTTPTestCaseReplay> _replays = new ArrayList<HTTPTestCaseReplay>();
	private boolean _configured;
	private long _start_time;
	private long _stop_time;
	private boolean _use_sni = true;
	private int _socket_receive_buffer_size;
	private SavedSslConnectionPreferences _ssl_preferences;
	private PageDurationGoal _default_duration_goal;
}
