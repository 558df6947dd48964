package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Receives the assignments detectors find for one field.
 */
public interface AssignmentCollector {

	/**
	 * @return true if an assignment of the given confidence would still be kept.
	 */
	boolean willAcceptAssignments(AssignmentConfidence confidence);

	void addAssignment(Assignment assignment, AssignmentConfidence confidence);

	/**
	 * @return the best assignment collected, or null.
	 */
	Assignment getBestAssignment();

	/**
	 * @return the confidence of the best assignment, or null if there is none.
	 */
	AssignmentConfidence getBestConfidence();
}
