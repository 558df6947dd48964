/*
 * Extends the sticky regular-expression extraction so that, after the inherited configuration
 * runs, the field's source is set to a bearer token source named after the field's parent. The
 * constructor forwards every argument to the superclass unchanged.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.TranslatableText;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.regex.Pattern;

class BearerTokenExtractionAssignment
	extends StickyRegExExtractionAssignment
{
	public BearerTokenExtractionAssignment(
							AssignmentSource	source,
							Pattern				search_pattern,
							int					matches,
							int					group,
							EncodableDetectorBase.EncodingMatch		decoder,
							DataSource[]	stickies_data_sources,
							FieldFacade[]		sticky_fields,
							HttpMessageFilter	source_filter,
							TranslatableText	custom_name )
	{
		super( source,
			   search_pattern,
			   matches,
			   group,
			   decoder,
			   stickies_data_sources,
			   sticky_fields,
			   source_filter,
			   custom_name );
	}

	@Override
	public void configureField(AssignmentContext context) {
        // The superclass runs first, so the bearer source is the last source set on the context.
        super.configureField(context);

        String varName = getExtractorVariableName(context);

        if (varName != null) {
            DataSourceInitializer init = DataSourceInitializer.createNewContext( AutomatedDataSourceAuthor.ASM );
            BearerTokenValueDataSource bearerSource = new BearerTokenValueDataSource(init, varName);
            context.setFieldSource(bearerSource, false);
        }
	}

    /**
     * Builds the variable name from the parent's display name: a parent shown as Authorization
     * gives "# Authorization [1]". A missing field or parent falls back to the bearer_token name,
     * so the result is never null.
     */
    private String getExtractorVariableName(AssignmentContext context) {
        FieldFacade field = context.getField();

        if (field != null && field.getParent() != null) {
            return "# " + field.getParent().getDisplayName() + " [1]";
        } else {
            return "# bearer_token [1]";
        }
    }
}
