package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;

/**
 * The analysis of one transaction of a page: its hits, failures and durations.
 */
public class TransactionAnalysisFacade extends MetricSetAnalysisFacade
{
	TransactionAnalysisFacade(LoadtestAnalysisFacade analysis, PageAnalysisFacade page, HttpTransaction txn, MetricSetDefinition definition)
	{
		super(analysis, definition);
		_page = page;
		_txn = txn;
	}

	/**
	 * @return the name of the page the transaction is of
	 */
	public String getPage()
	{
		return _page.getName();
	}

	public HttpTransaction getTransaction()
	{
		return _txn;
	}

	/**
	 * @return the name of the test case the transaction is of
	 */
	public String getTestcase()
	{
		return _page.getProfileEntry().getName();
	}

	/**
	 * Works out the durations of the transaction (they are worked out when the facade is made).
	 */
	public void analyzeDurations()
	{
	}

	public String getUrl()
	{
		return _txn.getRequest() == null ? null : _txn.getRequest().getFullURL(_txn.isSecure());
	}

	/**
	 * @return the average duration, in seconds as the result editor shows it (such as "1.23")
	 */
	public String getAverageDuration()
	{
		return String.format("%.2f", getAverageDurationValue() / 1000.0);
	}

	/**
	 * @return the total of the durations, in seconds as the result editor shows it
	 */
	public String getTotalDuration()
	{
		return String.format("%.2f", getTotalDurationValue() / 1000.0);
	}

	/**
	 * @return the size of the response recorded, as the result editor shows it (such as "1.23 KB")
	 */
	public String getRecordedSize()
	{
		long size = _txn.getResponse() == null ? 0 : _txn.getResponse().getLength();
		return size < 1024 ? size + " B" : size < 1024 * 1024 ? String.format("%.2f KB", size / 1024.0) : String.format("%.2f MB", size / 1024.0 / 1024.0);
	}

	private final PageAnalysisFacade _page;
	private final HttpTransaction _txn;
}
