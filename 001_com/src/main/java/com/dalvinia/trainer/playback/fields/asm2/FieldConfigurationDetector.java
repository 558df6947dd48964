package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Finds how a field is to be configured, looking wherever it needs to in the
 * test case through the harness.
 */
public interface FieldConfigurationDetector {

	/**
	 * @return the best confidence this detector can give an assignment.
	 */
	AssignmentConfidence getMaximumConfidence();

	/**
	 * Offers to the collector the assignments found for the field.
	 */
	void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector);
}
