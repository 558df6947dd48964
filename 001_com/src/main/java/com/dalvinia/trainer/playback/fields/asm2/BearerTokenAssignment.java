/*
 * Gives a target field a bearer token data source bound to an already existing variable, so the
 * field takes its value from that variable instead of from a new extraction. It has no source
 * prerequisites and no field dependencies.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

public class BearerTokenAssignment extends Assignment {

    private final FieldFacade _target_field;
    private final String _existing_variable_name;
	private final HttpExtractor _source_extractor;

	public BearerTokenAssignment(FieldFacade targetField, 
                                String existingVariableName,
                                HttpExtractor sourceExtractor) {
		_target_field = targetField;
        _existing_variable_name = existingVariableName;
		_source_extractor = sourceExtractor;

	}

	@Override
	public void configureField(AssignmentContext context) {
        
        // The initializer marks the new source as authored by ASM, the same author the ASM removal
        // command selects on when it deletes data sources.
        DataSourceInitializer init = DataSourceInitializer.createNewContext( AutomatedDataSourceAuthor.ASM );
        BearerTokenValueDataSource tokenDataSource = 
            new BearerTokenValueDataSource(init, _existing_variable_name);
        
        DataSource rawDataSource = tokenDataSource;

        context.setFieldSource(rawDataSource, false);
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context) {
	}

	@Override
	public Set<FieldFacade> getDependancies() {
		return Collections.emptySet();
	}

	/**
	 * Equality and hash use only the variable name and the target field, so two assignments that
	 * differ only in their source extractor count as equal; both fields must be non-null or these
	 * methods throw NullPointerException.
	 */
	@Override
	public int hashCode() {
		return _existing_variable_name.hashCode() ^ _target_field.hashCode();
	}

	@Override
	public boolean equals( Object obj ) {
		if( this == obj )
			return true;

		if( !( obj instanceof BearerTokenAssignment ) )
			return false;

		BearerTokenAssignment other = (BearerTokenAssignment)obj;

		return
			_existing_variable_name .equals( other._existing_variable_name) &&
			_target_field			.equals( other._target_field );
	}
}
