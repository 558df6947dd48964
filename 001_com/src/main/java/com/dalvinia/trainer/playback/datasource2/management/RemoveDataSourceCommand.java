package com.dalvinia.trainer.playback.datasource2.management;

import com.aldelix.command.Command;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;

import java.util.Collection;

/**
 * Returns the request fields written by the selected data sources to their recorded content.
 */
public class RemoveDataSourceCommand extends Command {

	public RemoveDataSourceCommand(HTTPTestCase testcase, DerivedAuthorDataSourceSelector selector) {
		super("Remove Data Sources", RemoveDataSourceCommand.class);
		setUndoable(false);
		_testcase = testcase;
		_selector = selector;
	}

	@Override
	public void execute() throws Exception {
		for (WebPage page : _testcase.getWebPages()) {
			for (HttpTransaction txn : page.getTransactions()) {
				for (FieldFacade field : new HttpRequestFieldFacade(txn).getChildren()) {
					reset(field);
				}
			}
		}
	}

	private void reset(FieldFacade field) {
		DataSource current;
		try {
			current = field.getCurrentSource(true);
		} catch (DataSourceReplacementException ex) {
			// a part of the field which has no source of its own (such as the protocol of a URL)
			current = null;
		}
		if (_selector.isSelected(current)) {
			field.setSource(field.getRecordedSource(), false, DataSourceReplacementConflictHandler.REPLACE_ALL);
			return;
		}
		Collection<? extends FieldFacade> children = field.getChildren();
		if (children != null) {
			for (FieldFacade child : children) {
				reset(child);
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

	private final HTTPTestCase _testcase;
	private final DerivedAuthorDataSourceSelector _selector;
}
