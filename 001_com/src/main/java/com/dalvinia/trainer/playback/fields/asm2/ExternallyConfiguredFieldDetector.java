package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAuthor;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.EnumSet;
import java.util.Set;

/**
 * Field configuration detector which "ignores" fields which are externally
 * configured (outside of the training process).
 */
public class ExternallyConfiguredFieldDetector implements FieldConfigurationDetector {

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.ExternallyConfigured;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		
		// crude way to dovetail with BearerTokenFieldDetector - simplest approach
		// is just not to detect Authorization header fields that have Bearer value;
		// as this is the more specific detector.
		if (isAuthorizationBearerTokenField(field))
			return;
		// second case: field is the whole Authorization header name-value pair
		// with a Bearer value.
		if (isAuthorizationHeaderWithBearerToken(field))
			return;

		DataSource source = field.getCurrentSource(true);
		// A field with no current source gets no assignment.
		if (source == null)
			return;

		if (IGNORABLE_AUTHORS.contains(DataSourceAnalyzer.getAuthor(source)))
			return;

		// this is an externally-configured variable/field, ignore it.
		collector.addAssignment(IgnoredAssignment.INSTANCE, AssignmentConfidence.ExternallyConfigured);
	}

	/**
	 * These authors come from training itself. A source from any other author counts as externally
	 * configured.
	 */
	private static final Set<? extends DataSourceAuthor> IGNORABLE_AUTHORS = EnumSet.of(AutomatedDataSourceAuthor.Automatic,
			AutomatedDataSourceAuthor.ASM,
			AutomatedDataSourceAuthor.Recorded);
	
	private boolean isAuthorizationBearerTokenField(FieldFacade field) {
		if (!NameValueFieldFacade.NAME_OF_VALUE.equals(field.getDisplayName()))
			return false;

		// Check that the parent is a NameValueField representing a header
		FieldFacade parent = field.getParent();
		if (!(parent instanceof NameValueFieldFacade))
			return false;

		// Check that the pair's parent is a HeaderSetFacade
		FieldFacade grandparent = parent.getParent();
		if (!(grandparent instanceof HeaderSetFacade))
			return false;

		// Get the header name from the name field
		FieldFacade nameField = ((NameValueFieldFacade) parent).getName();
		if (nameField == null)
			return false;

		String headerName = nameField.getStringValue();
		// The header name is checked as a literal, ignoring case.
		if (!"Authorization".equalsIgnoreCase(headerName))
			return false;

		// Check if the value is a Bearer token
		String value = field.getStringValue();
		if (value == null)
			return false;

		// Handle case where Authorization: prefix is still in the value
		String trimmedValue = value.trim();
		if (trimmedValue.toLowerCase().startsWith("authorization:")) {
			trimmedValue = trimmedValue.substring(14).trim(); // 14 = "authorization:".length()
		}
		
		// After trim, a match needs at least one non-space character after "bearer ", so a bare
		// "Bearer" does not count.
		return trimmedValue.toLowerCase().startsWith("bearer ");
	}
	
	/**
	 * Check if this is a header field containing an Authorization header with Bearer token.
	 * This handles the case where the field represents the entire "Authorization: Bearer ..." line.
	 */
	private boolean isAuthorizationHeaderWithBearerToken(FieldFacade field) {
		// Check if this is a NameValueField representing a header
		if (!(field instanceof NameValueFieldFacade))
			return false;

		// Check that the parent is a HeaderSetFacade
		FieldFacade parent = field.getParent();
		// Here the field is the whole pair, so the header set must be its direct parent rather
		// than its grandparent.
		if (!(parent instanceof HeaderSetFacade))
			return false;

		// Get the header name from the field
		NameValueFieldFacade headerField = (NameValueFieldFacade) field;
		FieldFacade nameField = headerField.getName();
		if (nameField == null)
			return false;

		String headerName = nameField.getStringValue();
		if (!"Authorization".equalsIgnoreCase(headerName))
			return false;

		// Check if the value is a Bearer token
		FieldFacade valueField = headerField.getValue();
		if (valueField == null)
			return false;

		String value = valueField.getStringValue();
		if (value == null)
			return false;

		// Handle case where Authorization: prefix might still be in the value
		String trimmedValue = value.trim();
		if (trimmedValue.toLowerCase().startsWith("authorization:")) {
			trimmedValue = trimmedValue.substring(14).trim(); // 14 = "authorization:".length()
		}
		
		return trimmedValue.toLowerCase().startsWith("bearer ");
	}
}
