package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Locale;

/**
 * Removes the transactions of static resources (scripts, style sheets, images,
 * fonts, source maps) from a test case, recognised by the extension of their URL
 * path. A page keeps the transaction that loaded its document, and by choice the
 * transactions with extractors, which may take part in correlations.
 */
public class StripStaticResourcesProcessor
{
	private static final String[] STATIC_EXTENSIONS = { ".js", ".mjs", ".css", ".png", ".jpg", ".jpeg", ".gif",
		".ico", ".svg", ".webp", ".bmp", ".woff", ".woff2", ".ttf", ".otf", ".eot", ".map" };

	/**
	 * Removes the static resources of the test case.
	 * 
	 * @param testcase the test case to change
	 * @param preserve_extractors true to keep the static resources that have extractors
	 * @return how many static resources were found, removed and kept
	 */
	public ProcessingResult process(HTTPTestCase testcase, boolean preserve_extractors)
	{
		int found = 0;
		int removed = 0;
		int skipped = 0;
		for (WebPage page : testcase.getWebPages())
		{
			HttpTransaction page_transaction = page.getTransaction(Math.max(page.findPageTransaction(), 0));
			for (int index = page.getCompositeSize() - 1; index >= 0; index--)
			{
				HttpTransaction txn = page.getTransaction(index);
				if (!isStaticResource(txn))
					continue;
				found++;
				if (txn == page_transaction || (preserve_extractors && txn.getExtractors().size() > 0))
				{
					skipped++;
				}
				else
				{
					page.remove(index);
					removed++;
				}
			}
		}
		if (removed > 0)
		{
			testcase.removeAllReplays();
			testcase.setConfigured(false);
		}
		Debug.log.out("StripStaticResourcesProcessor.process() - " + testcase.getName() + ": found " + found
			+ ", removed " + removed + ", kept " + skipped);
		return new ProcessingResult(found, removed, skipped);
	}

	/**
	 * @return true if the URL path of the transaction's request ends with the extension of a static resource.
	 */
	private static boolean isStaticResource(HttpTransaction txn)
	{
		if (txn == null || txn.getRequest() == null)
			return false;
		String url = txn.getRequest().getFullURL(txn.isSecure());
		if (url == null)
			return false;
		int query = url.indexOf('?');
		if (query > 0)
			url = url.substring(0, query);
		url = url.toLowerCase(Locale.ROOT);
		for (String extension : STATIC_EXTENSIONS)
		{
			if (url.endsWith(extension))
				return true;
		}
		return false;
	}

	/**
	 * The counts of one run: the static resources found, those removed and those kept.
	 */
	public static class ProcessingResult
	{
		public ProcessingResult(int total_static_found, int removed_count, int skipped_count)
		{
			_total_static_found = total_static_found;
			_removed_count = removed_count;
			_skipped_count = skipped_count;
		}

		public int getTotalStaticFound()
		{
			return _total_static_found;
		}

		public int getRemovedCount()
		{
			return _removed_count;
		}

		/**
		 * @return the static resources kept: those with extractors, and the documents of their pages.
		 */
		public int getSkippedCount()
		{
			return _skipped_count;
		}

		private final int _total_static_found;
		private final int _removed_count;
		private final int _skipped_count;
	}
}
