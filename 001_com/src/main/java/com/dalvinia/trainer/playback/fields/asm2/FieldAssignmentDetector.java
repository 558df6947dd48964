package com.dalvinia.trainer.playback.fields.asm2;

import java.util.Set;

/**
 * Looks in one earlier transaction (the assignment source) for the origin of a
 * field's value.  Run by {@link FieldConfigurationViaAssignmentDetector} over
 * every transaction before the field.
 */
public interface FieldAssignmentDetector {

	/**
	 * @return the best confidence this detector can give an assignment.
	 */
	AssignmentConfidence getMaximumConfidence();

	/**
	 * Offers to the collector the assignments of the field found in the source.
	 */
	void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector);

	/**
	 * @return the names of the field name equivalency families the detector uses.
	 */
	Set<String> getFieldEquivalencyFamilies();
}
