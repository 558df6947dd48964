package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Keeps the first of the most confident assignments offered.
 */
public class SingleAssignmentCollector implements AssignmentCollector {

	@Override
	public synchronized boolean willAcceptAssignments(AssignmentConfidence confidence) {
		return confidence != null && confidence.isBetterThan(_confidence);
	}

	@Override
	public synchronized void addAssignment(Assignment assignment, AssignmentConfidence confidence) {
		if (assignment != null && willAcceptAssignments(confidence)) {
			_assignment = assignment;
			_confidence = confidence;
		}
	}

	@Override
	public synchronized Assignment getBestAssignment() {
		return _assignment;
	}

	@Override
	public synchronized AssignmentConfidence getBestConfidence() {
		return _confidence;
	}

	private Assignment _assignment;
	private AssignmentConfidence _confidence;
}
