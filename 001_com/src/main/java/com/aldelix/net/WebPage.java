package com.aldelix.net;

import com.aldelix.model.iComposite;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.filing.PreparedObjectSerializer;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.util.Clock;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A web page of a test case: the transactions made to load it, among them
 * the page transaction that loaded its document, the think time the user spends on it before going to the
 * next page, and its performance goals.
 */
public class WebPage implements iComposite, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Starts a page with its first transaction.
	 * 
	 * @param first the first transaction of the page (its main document)
	 * @param start_time when the page started (milliseconds since the epoch)
	 * @param original the page this one is a replay of, whose title, think time and
	 *        goals it takes; null for a newly recorded page
	 */
	public WebPage(HttpTransaction first, long start_time, WebPage original) {
		_transactions.add(first);
		_page_transaction = first;
		_start_time = start_time;
		if (original != null) {
			_user_defined_title = original._user_defined_title;
			_time_delay = original._time_delay;
			_performance_goal = original._performance_goal;
			_failure_goal = original._failure_goal;
		}
	}
	
	
	//-------------------------------------------------------------------------------------
	// Transactions
	
	
	/**
	 * Adds a transaction at the end of the page.
	 */
	public void add(HttpTransaction txn) {
		_transactions.add(txn);
	}
	
	/**
	 * Inserts a transaction at the given index.
	 */
	public void add(HttpTransaction txn, int index) {
		_transactions.add(index, txn);
	}
	
	/**
	 * Replaces the transaction at the given index.
	 * 
	 * @return the transaction replaced
	 */
	public HttpTransaction set(int index, HttpTransaction txn) {
		if (_transactions.get(index) == _page_transaction) {
			_page_transaction = txn;
		}
		return _transactions.set(index, txn);
	}
	
	/**
	 * Makes the transaction (of this page) the one that loaded the page's document.
	 */
	public void setPageTransaction(HttpTransaction txn) {
		_page_transaction = txn;
	}
	
	/**
	 * @return the URL of the page's document: that of its page transaction.
	 */
	public String getURL() {
		HttpTransaction page = _page_transaction;
		return page == null || page.getRequest() == null ? null : page.getRequest().getFullURL(page.isSecure());
	}
	
	/**
	 * Removes the transaction at the given index.
	 * 
	 * @return the transaction removed
	 */
	public HttpTransaction remove(int index) {
		return _transactions.remove(index);
	}
	
	public HttpTransaction getTransaction(int index) {
		return _transactions.get(index);
	}
	
	/**
	 * @return the transactions of the page, in order (not a copy: do not change it).
	 */
	public List<HttpTransaction> getTransactions() {
		return _transactions;
	}
	
	/**
	 * @return the index of the transaction in this page, or -1 if it is not in this page.
	 */
	public int findTransaction(HttpTransaction txn) {
		for (int i = 0; i < _transactions.size(); i++) {
			if (_transactions.get(i) == txn) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * @return the index of the page transaction: the one that loaded the page's document
	 *         (at first, the first transaction of the page), or -1 if it has left the page.
	 */
	public int findPageTransaction() {
		return findTransaction(_page_transaction);
	}
	
	/**
	 * @param id a transaction id (see {@link HttpTransaction#getTransactionId()})
	 * @return the index of the transaction with that id in this page, or -1 if there is none.
	 */
	public int findTransactionIndexByTestId(int id) {
		for (int i = 0; i < _transactions.size(); i++) {
			if (_transactions.get(i).getTransactionId() == id) {
				return i;
			}
		}
		return -1;
	}
	
	public Enumeration<HttpTransaction> getChildren() {
		return Collections.enumeration(_transactions);
	}
	
	public int getCompositeSize() {
		return _transactions.size();
	}
	
	
	//-------------------------------------------------------------------------------------
	// Properties
	
	
	/**
	 * @return the title the user gave the page, or else the title of its page transaction
	 *         (that of its HTML document, as recorded); null if the page has no transactions.
	 */
	public String getUserDefinedTitle() {
		if (_user_defined_title != null || _transactions.isEmpty()) {
			return _user_defined_title;
		}
		HttpTransaction main = _transactions.get(Math.max(findPageTransaction(), 0));
		return main.getTitle() != null ? main.getTitle() : main.extractTitle(true);
	}
	
	public void setUserDefinedTitle(String title) {
		_user_defined_title = title;
	}
	
	/**
	 * @return the think time after this page, in milliseconds.
	 */
	public long getTimeDelay() {
		return _time_delay;
	}
	
	public void setTimeDelay(long delay) {
		_time_delay = delay;
	}
	
	public PageDurationGoal getPerformanceGoal() {
		return _performance_goal;
	}
	
	public void setPerformanceGoal(PageDurationGoal goal) {
		_performance_goal = goal;
	}
	
	public FailureRateGoal getFailureRateGoal() {
		return _failure_goal;
	}
	
	public void setFailureRateGoal(FailureRateGoal goal) {
		_failure_goal = goal;
	}
	
	
	//-------------------------------------------------------------------------------------
	// Timing
	
	
	/**
	 * Marks the start of the page.
	 * 
	 * @param time when the page started, read from the given clock
	 */
	public void start(long time, Clock clock) {
		_start_NT = time;
	}
	
	/**
	 * Marks the end of the page: now.
	 */
	public void stop() {
		_stop_NT = System.nanoTime();
	}
	
	/**
	 * @return when the page stopped, read from the given clock.
	 */
	public long getStopTime(Clock clock) {
		return _stop_NT;
	}
	
	
	/**
	 * @return a copy of this page and of all its transactions.
	 * @throws CloneNotSupportedException if a part of the page cannot be copied
	 */
	public Object deepClone() throws CloneNotSupportedException {
		try {
			return new PreparedObjectSerializer<WebPage>(this).getObject();
		} catch (IOException e) {
			CloneNotSupportedException failure = new CloneNotSupportedException("WebPage.deepClone() - unable to copy the page" + ": " + e.getMessage());
			failure.initCause(e);
			throw failure;
		}
	}
	
	@Override
	public String toString() {
		return "WebPage[" + _user_defined_title + ", " + _transactions.size() + " transactions, started " + _start_time + "]";
	}
	
	
	private final List<HttpTransaction> _transactions = new ArrayList<HttpTransaction>();
	private HttpTransaction _page_transaction;
	private final long _start_time;
	private String _user_defined_title;
	private long _time_delay;
	private PageDurationGoal _performance_goal;
	private FailureRateGoal _failure_goal;
	private transient long _start_NT;
	private transient long _stop_NT;
}
