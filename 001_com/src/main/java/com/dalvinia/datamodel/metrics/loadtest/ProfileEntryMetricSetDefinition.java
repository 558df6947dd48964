package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;

import com.aldelix.net.WebPage;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metric set of one entry of a load profile: the users playing one test case.  It knows
 * the metric sets of the transactions of the test case.
 */
public class ProfileEntryMetricSetDefinition extends MetricSetDefinition
{
	private static final long serialVersionUID = 1L;

	public ProfileEntryMetricSetDefinition(int id, LoadProfileEntry entry)
	{
		super(id, entry.getITestcase().getName());
		_entry = entry;
	}

	public LoadProfileEntry getProfileEntry()
	{
		return _entry;
	}

	void addTransactionDefinition(HttpTransaction txn, MetricSetDefinition definition)
	{
		_transactions.put(txn, definition);
	}

	void addPageDefinition(WebPage page, MetricSetDefinition definition)
	{
		_pages.put(page, definition);
	}

	/**
	 * @param page a page of the entry's test case
	 * @return the metric set of the page, or null if it is not one of the test case's
	 */
	public MetricSetDefinition getPageDefinition(WebPage page)
	{
		return _pages.get(page);
	}

	/**
	 * @return the pages of the entry's test case that have a metric set, in their order
	 */
	public List<WebPage> getPages()
	{
		return new ArrayList<WebPage>(_pages.keySet());
	}

	/**
	 * @param txn a transaction of the entry's test case
	 * @return the metric set of the transaction, or null if it is not one of the test case's
	 */
	public MetricSetDefinition getTransactionDefinition(HttpTransaction txn)
	{
		return _transactions.get(txn);
	}

	/**
	 * @return the transaction whose metric set has the id, or null
	 */
	public HttpTransaction findTransaction(int set_id)
	{
		for (Map.Entry<HttpTransaction, MetricSetDefinition> entry : _transactions.entrySet()) {
			if (entry.getValue().getSetId() == set_id)
				return entry.getKey();
		}
		return null;
	}

	private final LoadProfileEntry _entry;
	private final Map<WebPage, MetricSetDefinition> _pages = new LinkedHashMap<WebPage, MetricSetDefinition>();
	private final Map<HttpTransaction, MetricSetDefinition> _transactions = new IdentityHashMap<HttpTransaction, MetricSetDefinition>();
}
