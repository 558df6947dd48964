package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Configures a field by configuring each of its children with its own assignment.
 */
public class CompoundFieldAssignment extends Assignment {

	public CompoundFieldAssignment(FieldAssignmentMap children) {
		if (children == null) throw new NullPointerException("children");
		_children = children;
	}

	public FieldAssignmentMap getChildAssignments() {
		return _children;
	}

	@Override
	public void configureField(AssignmentContext context) {
		for (Map.Entry<FieldFacade, Assignment> entry : _children.getAssignments().entrySet()) {
			if (entry.getValue() != null) {
				context.getApplicator().apply(entry.getKey(), entry.getValue());
			}
		}
	}

	@Override
	public void initalizeSourcePrerequisites(AssignmentContext context) {
	}

	@Override
	public Set<FieldFacade> getDependancies() {
		Set<FieldFacade> dependencies = new HashSet<FieldFacade>();
		for (Assignment child : _children.getAssignments().values()) {
			if (child != null) {
				dependencies.addAll(child.getDependancies());
			}
		}
		return dependencies;
	}

	@Override
	public String getTypeName() {
		return "Compound";
	}

	private final FieldAssignmentMap _children;
}
