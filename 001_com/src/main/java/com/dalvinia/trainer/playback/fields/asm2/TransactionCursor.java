package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;

import java.util.List;

/**
 * A fixed position among the transactions of a test case, in their order of execution.
 */
public final class TransactionCursor implements AssignmentSource {

	TransactionCursor(List<HttpTransaction> transactions, int index) {
		_transactions = transactions;
		_index = index;
	}

	@Override
	public HttpTransaction getTransaction() {
		return _transactions.get(_index);
	}

	/**
	 * @return the position of the transaction in the test case, from 0.
	 */
	public int getIndex() {
		return _index;
	}

	List<HttpTransaction> getTransactions() {
		return _transactions;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TransactionCursor
				&& ((TransactionCursor) o)._transactions == _transactions
				&& ((TransactionCursor) o)._index == _index;
	}

	@Override
	public int hashCode() {
		return _index;
	}

	private final List<HttpTransaction> _transactions;
	private final int _index;
}
