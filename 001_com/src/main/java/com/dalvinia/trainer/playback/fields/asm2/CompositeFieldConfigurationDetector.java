package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Runs several configuration detectors in turn, as long as the collector accepts what they can find.
 */
public class CompositeFieldConfigurationDetector implements FieldConfigurationDetector {

	/**
	 * @param graceful_failures true to log a failing detector and go on with the others
	 */
	public CompositeFieldConfigurationDetector(Collection<? extends FieldConfigurationDetector> detectors, boolean graceful_failures) {
		_detectors = new ArrayList<FieldConfigurationDetector>(detectors);
		_graceful_failures = graceful_failures;
		AssignmentConfidence max = null;
		for (FieldConfigurationDetector detector : _detectors) {
			max = AssignmentConfidence.mostConfidence(max, detector.getMaximumConfidence());
		}
		_max_confidence = max;
	}

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return _max_confidence;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector) {
		for (FieldConfigurationDetector detector : _detectors) {
			if (!collector.willAcceptAssignments(detector.getMaximumConfidence())) {
				continue;
			}
			try {
				detector.findAssignments(harness, fieldsource, collector);
			} catch (RuntimeException re) {
				if (!_graceful_failures) {
					throw re;
				}
				Debug.log.out("CompositeFieldConfigurationDetector - detector " + detector + " failed", re);
			}
		}
	}

	private final List<FieldConfigurationDetector> _detectors;
	private final boolean _graceful_failures;
	private final AssignmentConfidence _max_confidence;
}
