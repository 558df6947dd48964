package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HttpFilterList;

/**
 * Removes the filters whose tag is, or starts with, the given tag from every transaction of a test case.
 */
public class RemoveFiltersCommand extends Command {

	/**
	 * @param prefix true to remove the filters whose tags start with the tag
	 */
	public RemoveFiltersCommand(String tag, boolean prefix, HTTPTestCase testcase) {
		super("Remove Filters", RemoveFiltersCommand.class);
		setUndoable(false);
		_tag = tag;
		_prefix = prefix;
		_testcase = testcase;
	}

	@Override
	public void execute() throws Exception {
		for (WebPage page : _testcase.getWebPages()) {
			for (HttpTransaction txn : page.getTransactions()) {
				HttpFilterList filters = txn.getFilters();
				if (filters == null) continue;
				for (int i = filters.size() - 1; i >= 0; i--) {
					String tag = filters.get(i).getTag();
					if (tag != null && (_prefix ? tag.startsWith(_tag) : tag.equals(_tag))) {
						filters.removeActor(i);
					}
				}
				txn.resetFilterMap();
			}
		}
	}

	/**
	 * What is removed is not kept: the command is not undoable.
	 */
	@Override
	protected void doUndo() {
		throw new IllegalStateException(getClass().getSimpleName() + " is not undoable");
	}

	@Override
	public boolean referencesObject(Object o) {
		return o == _testcase;
	}

	private final String _tag;
	private final boolean _prefix;
	private final HTTPTestCase _testcase;
}
