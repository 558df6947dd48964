package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.Set;

/**
 * An assignment which leaves the field as it is.
 */
public final class IgnoredAssignment extends Assignment {

	public static final IgnoredAssignment INSTANCE = new IgnoredAssignment();

	private IgnoredAssignment() {
	}

	@Override
	public void configureField(AssignmentContext context) {
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context) {
	}

	@Override
	public Set<FieldFacade> getDependancies() {
		return Collections.emptySet();
	}

	@Override
	public String getTypeName() {
		return "Ignored";
	}
}
