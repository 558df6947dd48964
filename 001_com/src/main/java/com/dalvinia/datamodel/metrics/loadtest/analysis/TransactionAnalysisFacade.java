package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.trainer.model.HTTPTestCase;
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

	public PageAnalysisFacade getPage()
	{
		return _page;
	}

	public HttpTransaction getTransaction()
	{
		return _txn;
	}

	/**
	 * @return the test case the transaction is of
	 */
	public HTTPTestCase getTestcase()
	{
		return (HTTPTestCase)_page.getProfileEntry().getProfileEntry().getITestcase();
	}

	public String getUrl()
	{
		return _txn.getRequest() == null ? null : _txn.getRequest().getFullURL(_txn.isSecure());
	}

	/**
	 * @return the average duration, in milliseconds
	 */
	public long getAverageDuration()
	{
		return getAverageDurationValue();
	}

	/**
	 * @return the size of the response recorded, in bytes
	 */
	public long getRecordedSize()
	{
		return _txn.getResponse() == null ? 0 : _txn.getResponse().getLength();
	}

	private final PageAnalysisFacade _page;
	private final HttpTransaction _txn;
}
