package com.dalvinia.trainer.playback.fields.asm2;

/**
 * Used to run an instance of {@link FieldAssignmentDetector} at each transaction in the script,
 * and set assignments found using the same field value.  This provides many field assignment
 * detectors with a large scope.
 */
class FieldConfigurationViaAssignmentDetector
implements FieldConfigurationDetector {

	private final FieldAssignmentDetector _assignment_detector;

	public FieldConfigurationViaAssignmentDetector(FieldAssignmentDetector detector) {
		if ( detector == null ) {
			throw new NullPointerException("detector");
		}
		_assignment_detector = detector;
	}

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return _assignment_detector.getMaximumConfidence();
	}

	@Override
	public void findAssignments(
			FieldAssignmentHarness harness,
			FieldSource fieldsource,
			AssignmentCollector collector) {

		AssignmentProspectIterator assignmentprospect;
		assignmentprospect = harness.createProspectIterator(fieldsource);
		final AssignmentConfidence max_confidence = this.getMaximumConfidence();

		int iterationCount = 0;
		// Walks backward from the field's own transaction, so the nearest earlier transactions are
		// offered to the detector first.
		while ( assignmentprospect.previous() ) {
			// Stops once the collector would refuse anything at this detector's best confidence,
			// because no further prospect could be accepted.
			if ( collector.willAcceptAssignments(max_confidence) == false ) {
				break;
			}
			
			// Check for user canceling every iteration
			harness._progress_listener.checkForCancellation();
			
			_assignment_detector.findAssignments( fieldsource, assignmentprospect, collector);
		}
	}

}
