package com.aldelix.trainer.command;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractorList;

/**
 * Removes the extractors whose tag is, or starts with, the given tag from every transaction of a test case.
 */
public class RemoveExtractorsCommand extends TestcaseTraversalCommand {

	public RemoveExtractorsCommand(String tag, HTTPTestCase testcase) {
		this(tag, false, testcase);
	}

	/**
	 * @param prefix true to remove the extractors whose tags start with the tag
	 */
	public RemoveExtractorsCommand(String tag, boolean prefix, HTTPTestCase testcase) {
		super("Remove Extractors", RemoveExtractorsCommand.class, testcase);
		setUndoable(false);
		_tag = tag;
		_prefix = prefix;
	}

	@Override
	public void transaction(HttpTransaction txn, int trans_num) {
		HttpExtractorList extractors = txn.getExtractors();
		for (int i = extractors.size() - 1; i >= 0; i--) {
			if (isTagged(extractors.getExtractor(i).getTag(), _tag, _prefix)) {
				extractors.removeExtractor(i);
			}
		}
	}

	/**
	 * @return true if the tag is the given one or, with prefix, starts with it
	 */
	static boolean isTagged(String tag, String wanted, boolean prefix) {
		return tag != null && (prefix ? tag.startsWith(wanted) : tag.equals(wanted));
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
