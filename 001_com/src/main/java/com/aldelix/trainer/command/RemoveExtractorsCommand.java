package com.aldelix.trainer.command;

import com.aldelix.command.Command;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractorList;

/**
 * Removes the extractors whose tag is, or starts with, the given tag from every transaction of a test case.
 */
public class RemoveExtractorsCommand extends Command {

	public RemoveExtractorsCommand(String tag, HTTPTestCase testcase) {
		this(tag, false, testcase);
	}

	/**
	 * @param prefix true to remove the extractors whose tags start with the tag
	 */
	public RemoveExtractorsCommand(String tag, boolean prefix, HTTPTestCase testcase) {
		super("Remove Extractors", RemoveExtractorsCommand.class);
		setUndoable(false);
		_tag = tag;
		_prefix = prefix;
		_testcase = testcase;
	}

	@Override
	public void execute() throws Exception {
		for (WebPage page : _testcase.getWebPages()) {
			for (HttpTransaction txn : page.getTransactions()) {
				HttpExtractorList extractors = txn.getExtractors();
				for (int i = extractors.size() - 1; i >= 0; i--) {
					String tag = extractors.getExtractor(i).getTag();
					if (tag != null && (_prefix ? tag.startsWith(_tag) : tag.equals(_tag))) {
						extractors.removeExtractor(i);
					}
				}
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
