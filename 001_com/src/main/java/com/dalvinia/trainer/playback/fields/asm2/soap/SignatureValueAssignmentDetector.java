package com.dalvinia.trainer.playback.fields.asm2.soap;

import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentCollector;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentConfidence;
import com.dalvinia.trainer.playback.fields.asm2.AssignmentSource;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetector;
import com.dalvinia.trainer.playback.fields.asm2.FieldSource;
import com.dalvinia.trainer.playback.fields.asm2.IgnoredAssignment;

import java.util.Collections;
import java.util.Set;

/**
 * Keeps ASM away from the {@code ds:SignatureValue} of a signed SOAP request:
 * it is computed over the signed content, never found in a response, so the
 * field is left to the signature's own configuration.
 */
public class SignatureValueAssignmentDetector implements FieldAssignmentDetector {

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.DEFINITE;
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		FieldFacade field = fieldsource.getField();
		if (isSignatureValue(field)) {
			collector.addAssignment(IgnoredAssignment.INSTANCE, getMaximumConfidence());
		}
	}

	static boolean isSignatureValue(FieldFacade field) {
		String name = field.getDisplayName();
		return name != null && (name.equals("SignatureValue") || name.endsWith(":SignatureValue"));
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		return Collections.emptySet();
	}
}
