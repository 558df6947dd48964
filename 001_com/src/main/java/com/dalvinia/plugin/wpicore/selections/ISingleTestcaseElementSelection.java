package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.net.WebPage;

/**
 * A selection of one element of a test case: a web page, or a transaction in it.
 */
public interface ISingleTestcaseElementSelection extends ITestcaseSelection {

	/**
	 * @return the page selected, or the page that holds the transaction selected.
	 */
	WebPage getWebPage();
}
