package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;

import java.util.Collection;

/**
 * A view of one field of a recorded request (the headers, one header, its
 * value, a query parameter, ...) through which the data source that writes the
 * field at replay is read and configured.
 */
public interface FieldFacade
{
	/**
	 * @return the field this one is part of, or null for the root of a request.
	 */
	FieldFacade getParent();

	/**
	 * @return the name shown for the field, or null.
	 */
	String getDisplayName();

	/**
	 * @return the content of the field as shown to the user.
	 */
	String getDisplayValue();

	/**
	 * @return the fields this field is made of; empty for a field that is not parsed further.
	 */
	Collection<? extends FieldFacade> getChildren();

	/**
	 * @return the recorded content of the field, as text.
	 */
	String getStringValue();

	/**
	 * Returns the data source that currently writes the field.
	 * 
	 * @param hide_parent_encoding true to get the source without the encoding of the enclosing content.
	 * @return the source.
	 */
	DataSource getCurrentSource(boolean hide_parent_encoding);

	/**
	 * @return a data source that writes the recorded content of the field.
	 */
	DataSource getRecordedSource();

	/**
	 * Makes the given data source write the field at replay.
	 * 
	 * @param source the data source.
	 * @param override_parent_encoding true if the source writes the content already encoded for the enclosing content.
	 * @param replacementMode how sources configured before within the field are resolved.
	 * @throws com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException if they conflict.
	 */
	void setSource(DataSource source, boolean override_parent_encoding, DataSourceReplacementConflictHandler replacementMode);
}
