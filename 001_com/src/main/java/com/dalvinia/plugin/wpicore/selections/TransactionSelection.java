package com.dalvinia.plugin.wpicore.selections;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.repository.Repository;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The selection of one transaction of a test case of a repository. As a structured selection
 * it holds the transaction.
 */
public class TransactionSelection implements iTransactionSelection, IStructuredSelection {

	/**
	 * Finds the page of the test case that holds the transaction.
	 * 
	 * @param name the name of the part that makes the selection
	 * @return the selection of the transaction, or null if no page of the test case holds it.
	 */
	public static TransactionSelection findTransaction(HttpTransaction transaction, HTTPTestCase testcase, Repository repository, String name) {
		int index = testcase.findContainingPageIndex(transaction);
		if (index < 0) {
			return null;
		}
		return new TransactionSelection(transaction, testcase.getPage(index), testcase, repository, name);
	}

	public TransactionSelection(HttpTransaction transaction, WebPage page, HTTPTestCase testcase, Repository repository, String name) {
		_transaction = transaction;
		_page = page;
		_testcase = testcase;
		_repository = repository;
		_name = name;
	}

	@Override
	public HttpTransaction getTransaction() {
		return _transaction;
	}

	@Override
	public WebPage getWebPage() {
		return _page;
	}

	@Override
	public HTTPTestCase getRootOrReplayTestcase() {
		return _testcase;
	}

	@Override
	public boolean isReplay() {
		return false;
	}

	public Repository getRepository() {
		return _repository;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public Object getFirstElement() {
		return _transaction;
	}

	@Override
	public Iterator<Object> iterator() {
		return toList().iterator();
	}

	@Override
	public int size() {
		return 1;
	}

	@Override
	public Object[] toArray() {
		return new Object[] { _transaction };
	}

	@Override
	public List<Object> toList() {
		return Collections.<Object>singletonList(_transaction);
	}

	@Override
	public String toString() {
		return "TransactionSelection[" + _name + ": " + _transaction + "]";
	}

	private final HttpTransaction _transaction;
	private final WebPage _page;
	private final HTTPTestCase _testcase;
	private final Repository _repository;
	private final String _name;
}
