package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * What an assignment configures: one field, and the extractors it needs.
 */
public class AssignmentContext {

	AssignmentContext(FieldAssignmentApplicator applicator, FieldFacade field) {
		_applicator = applicator;
		_field = field;
	}

	public FieldFacade getField() {
		return _field;
	}

	/**
	 * Makes the source write the field at replay.
	 */
	public void setFieldSource(DataSource source, boolean override_parent_encoding) {
		_field.setSource(source, override_parent_encoding, DataSourceReplacementConflictHandler.REPLACE_ALL);
	}

	/**
	 * @return the variable holding the value of the extraction, creating its extractor if needed.
	 */
	String extract(HttpTransaction txn, Object key, String basename, FieldAssignmentApplicator.ExtractorFactory factory) {
		return _applicator.extract(txn, key, basename, factory);
	}

	FieldAssignmentApplicator getApplicator() {
		return _applicator;
	}

	private final FieldAssignmentApplicator _applicator;
	private final FieldFacade _field;
}
