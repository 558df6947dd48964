package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Moves over the transactions of a test case in their order of execution.
 * A new iterator stands before the first transaction.
 */
public class TransactionIterator implements AssignmentSource {

	public TransactionIterator(HTTPTestCase testcase) {
		this(listTransactions(testcase), -1);
	}

	protected TransactionIterator(TransactionCursor cursor) {
		this(cursor.getTransactions(), cursor.getIndex());
	}

	private TransactionIterator(List<HttpTransaction> transactions, int index) {
		_transactions = transactions;
		_index = index;
	}

	private static List<HttpTransaction> listTransactions(HTTPTestCase testcase) {
		List<HttpTransaction> transactions = new ArrayList<HttpTransaction>();
		for (WebPage page : testcase.getWebPages()) {
			transactions.addAll(page.getTransactions());
		}
		return Collections.unmodifiableList(transactions);
	}

	/**
	 * Moves to the next transaction.
	 *
	 * @return false if there is none.
	 */
	public boolean next() {
		if (_index < _transactions.size()) {
			_index++;
		}
		return _index < _transactions.size();
	}

	/**
	 * Moves to the previous transaction.
	 *
	 * @return false if there is none.
	 */
	public boolean previous() {
		if (_index >= 0) {
			_index--;
		}
		return _index >= 0;
	}

	/**
	 * Moves to the transaction of the cursor.
	 */
	public void seek(TransactionCursor cursor) {
		if (cursor.getTransactions() != _transactions) {
			throw new IllegalArgumentException("cursor of another test case");
		}
		_index = cursor.getIndex();
	}

	/**
	 * @return the position of the current transaction, which stays where it is.
	 */
	public TransactionCursor getCursor() {
		return new TransactionCursor(_transactions, _index);
	}

	@Override
	public HttpTransaction getTransaction() {
		return _transactions.get(_index);
	}

	private final List<HttpTransaction> _transactions;
	private int _index;
}
