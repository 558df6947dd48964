package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentHarness;
import com.dalvinia.trainer.playback.fields.asm2.FieldConfigurationDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;
import com.dalvinia.trainer.playback.fields.asm2.IgnoredAssignment;

/**
 * Keeps ASM away from the {@code ds:DigestValue} of the references of a signed
 * SOAP request: a digest is computed over the referenced content, so the field
 * is left to the signature's own configuration.
 */
public class ReferenceDigestConfigurator implements FieldConfigurationDetector {

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		String name = field.getDisplayName();
		if (name != null && (name.equals("DigestValue") || name.endsWith(":DigestValue"))) {
			collector.addAssignment(IgnoredAssignment.INSTANCE, getMaximumConfidence());
		}
	}
}
