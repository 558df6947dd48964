package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HttpFilterList;

/**
 * Removes the filters whose tag is, or starts with, the given tag from every transaction of a test case.
 */
public class RemoveFiltersCommand extends TestcaseTraversalCommand {

	/**
	 * @param prefix true to remove the filters whose tags start with the tag
	 */
	public RemoveFiltersCommand(String tag, boolean prefix, HTTPTestCase testcase) {
		super("Remove Filters", RemoveFiltersCommand.class, testcase);
		setUndoable(false);
		_tag = tag;
		_prefix = prefix;
	}

	@Override
	public void transaction(HttpTransaction txn, int trans_num) {
		HttpFilterList filters = txn.getFilters();
		if (filters == null) {
			return;
		}
		for (int i = filters.size() - 1; i >= 0; i--) {
			if (RemoveExtractorsCommand.isTagged(filters.get(i).getTag(), _tag, _prefix)) {
				filters.removeActor(i);
			}
		}
		txn.resetFilterMap();
	}

	/**
	 * What is removed is not kept: the command is not undoable.
	 */
	@Override
	protected void doUndo() {
		throw new IllegalStateException(getClass().getSimpleName() + " is not undoable");
	}

	private final String _tag;
	private final boolean _prefix;
}
