package com.dalvinia.datamodel.metrics.loadtest.analysis;

import com.aldelix.net.WebPage;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * The analysis of a page of a test case: its totals and those of its transactions.
 */
public class PageAnalysisFacade extends PageStepAnalysisFacade
{
	PageAnalysisFacade(LoadtestAnalysisFacade analysis, ProfileEntryAnalysisFacade entry, WebPage page)
	{
		super(analysis, ((ProfileEntryMetricSetDefinition)entry.getSetDefinition()).getPageDefinition(page));
		_entry = entry;
		_page = page;
	}

	public WebPage getPage()
	{
		return _page;
	}

	public ProfileEntryAnalysisFacade getProfileEntry()
	{
		return _entry;
	}

	/**
	 * @return the transactions of the page, in their order
	 */
	public List<TransactionAnalysisFacade> getTransactions()
	{
		List<TransactionAnalysisFacade> transactions = new ArrayList<TransactionAnalysisFacade>();
		ProfileEntryMetricSetDefinition entry_def = (ProfileEntryMetricSetDefinition)_entry.getSetDefinition();
		for (HttpTransaction txn : _page.getTransactions()) {
			if (entry_def.getTransactionDefinition(txn) != null)
				transactions.add(new TransactionAnalysisFacade(_analysis, this, txn, entry_def.getTransactionDefinition(txn)));
		}
		return transactions;
	}

	private final ProfileEntryAnalysisFacade _entry;
	private final WebPage _page;
}
