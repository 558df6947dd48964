package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Set;

/**
 * Where a field's value comes from, and how to configure the field (and the
 * extractors it depends on) so that it gets the value at replay.
 */
public abstract class Assignment {

	/**
	 * Sets the data source of the field.
	 */
	public abstract void configureField(AssignmentContext context);

	/**
	 * Creates what the field's source needs before it can be set, such as extractors.
	 */
	public abstract void initalizeSourcePrerequisites(AssignmentContext context);

	/**
	 * @return the fields which must be configured before this one.
	 */
	public abstract Set<FieldFacade> getDependancies();

	/**
	 * @return a short name of the kind of assignment, for summaries.
	 */
	public String getTypeName() {
		String name = getClass().getSimpleName();
		return name.endsWith("Assignment") ? name.substring(0, name.length() - "Assignment".length()) : name;
	}
}
