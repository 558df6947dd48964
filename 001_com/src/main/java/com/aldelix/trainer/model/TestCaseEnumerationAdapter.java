package com.aldelix.trainer.model;

import com.aldelix.net.WebPage;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Walks through a test case: each transaction of each page in order, then
 * the end of the page, and at last the end of the test case. Subclasses
 * override the steps they are interested in; the steps do nothing here.
 */
public class TestCaseEnumerationAdapter {

	/**
	 * Walks through the test case.
	 */
	public void enumerate(HTTPTestCase testcase) {
		_current_testcase = testcase;
		int number = 0;
		for (WebPage page : testcase.getWebPages()) {
			for (HttpTransaction txn : page.getTransactions()) {
				transaction(txn, number++);
			}
			webPageCompleted(page);
		}
		testCaseCompleted(testcase);
	}
	
	/**
	 * Called for each transaction.
	 * 
	 * @param txn the transaction
	 * @param number the position of the transaction in the test case, from 0
	 */
	public void transaction(HttpTransaction txn, int number) {
	}
	
	/**
	 * Called when all transactions of a page have been walked through.
	 */
	public void webPageCompleted(WebPage page) {
	}
	
	/**
	 * Called when all pages of the test case have been walked through.
	 */
	public void testCaseCompleted(HTTPTestCase testcase) {
		_current_testcase = null;
	}
	
	/**
	 * The test case being walked through.
	 */
	protected HTTPTestCase _current_testcase;
}
