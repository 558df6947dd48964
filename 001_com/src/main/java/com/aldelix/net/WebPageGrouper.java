package com.aldelix.net;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Groups the transactions of a recording into web pages, in the order they are recorded.
 * <p>
 * With page analysis, a transaction that loads an HTML document, or a browser's navigation that
 * is redirected, starts a new page, with the redirects that lead to it; the resources that follow
 * (images, style sheets, scripts...) join it. With the activity monitor, only a pause in the
 * network activity starts a new page ({@link #forceNewPage()}).
 */
public class WebPageGrouper
{
	public WebPageGrouper()
	{
	}

	/**
	 * @return true if the transaction loaded a web page: a successful response of HTML
	 */
	public static boolean isWebPage(HttpTransaction txn)
	{
		if (txn.getResponse() == null || txn.getResponse().getStatusLine() == null)
			return false;
		int status = txn.getResponse().getStatusLine().getStatusCode();
		if (status < 200 || status >= 300)
			return false;
		String type = txn.getResponse().getHeaders() == null ? null : txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.CONTENT_TYPE);
		if (type == null)
			return false;
		type = type.toLowerCase();
		return type.startsWith("text/html") || type.startsWith("application/xhtml+xml");
	}

	/**
	 * @return true if the transaction is a browser's navigation that was redirected
	 */
	private static boolean isRedirectedNavigation(HttpTransaction txn)
	{
		if (txn.getResponse() == null || txn.getResponse().getStatusLine() == null)
			return false;
		int status = txn.getResponse().getStatusLine().getStatusCode();
		if (status < 300 || status >= 400)
			return false;
		String accept = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.ACCEPT);
		return accept != null && accept.toLowerCase().contains("text/html");
	}

	/**
	 * Starts over: the next transaction starts a new page.
	 */
	public synchronized void init()
	{
		_page = null;
		_last_was_redirect = false;
		_force_new_page = false;
	}

	/**
	 * The next transaction starts a new page.
	 */
	public synchronized void forceNewPage()
	{
		_force_new_page = true;
	}

	/**
	 * @param enabled true to group the transactions into pages by their content
	 */
	public void setPageAnalysisMode(boolean enabled)
	{
		_page_analysis = enabled;
	}

	/**
	 * @param enabled true if the activity monitor starts new pages (through {@link #forceNewPage()})
	 */
	public void setActivityMonitorMode(boolean enabled)
	{
		_activity_monitor = enabled;
	}

	/**
	 * Adds the transaction to the page under way, or starts a new page with it.
	 *
	 * @return the new page the transaction started, or null if it joined the page under way
	 */
	public synchronized WebPage analyze(TransactionTimingInfo tti)
	{
		HttpTransaction txn = tti.getTransaction();
		boolean web_page = isWebPage(txn);
		boolean redirect = isRedirectedNavigation(txn);
		boolean new_page = _page == null || _force_new_page;
		if (!new_page && _page_analysis && !_activity_monitor && !_last_was_redirect)
			new_page = web_page || redirect;
		_force_new_page = false;

		WebPage started = null;
		if (new_page)
		{
			if (_page != null)
				_page.setTimeDelay(Math.max(0, tti.getStartTime() - _last_end_time));
			_page = new WebPage(txn, tti.getStartTime(), null);
			started = _page;
		}
		else
		{
			_page.add(txn);
			if (web_page && _last_was_redirect)
				_page.setPageTransaction(txn);
		}
		_last_was_redirect = redirect;
		_last_end_time = Math.max(_last_end_time, tti.getEndTime());
		return started;
	}

	private WebPage _page;
	private boolean _last_was_redirect;
	private boolean _force_new_page;
	private long _last_end_time;
	private boolean _page_analysis = true;
	private boolean _activity_monitor;
}
