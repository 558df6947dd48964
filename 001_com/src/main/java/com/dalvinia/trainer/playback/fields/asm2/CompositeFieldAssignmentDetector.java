package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs several assignment detectors in turn, as long as the collector accepts what they can find.
 */
public class CompositeFieldAssignmentDetector implements FieldAssignmentDetector {

	/**
	 * @param graceful_failures true to log a failing detector and go on with the others
	 */
	public CompositeFieldAssignmentDetector(Collection<? extends FieldAssignmentDetector> detectors, boolean graceful_failures) {
		_detectors = new ArrayList<FieldAssignmentDetector>(detectors);
		_graceful_failures = graceful_failures;
		AssignmentConfidence max = null;
		for (FieldAssignmentDetector detector : _detectors) {
			max = AssignmentConfidence.mostConfidence(max, detector.getMaximumConfidence());
		}
		_max_confidence = max;
	}

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return _max_confidence;
	}

	@Override
	public void findAssignments(FieldSource fieldsource, AssignmentSource source, AssignmentCollector collector) {
		for (FieldAssignmentDetector detector : _detectors) {
			if (!collector.willAcceptAssignments(detector.getMaximumConfidence())) {
				continue;
			}
			try {
				detector.findAssignments(fieldsource, source, collector);
			} catch (RuntimeException re) {
				if (!_graceful_failures) {
					throw re;
				}
				Debug.log.out("CompositeFieldAssignmentDetector - detector " + detector + " failed", re);
			}
		}
	}

	@Override
	public Set<String> getFieldEquivalencyFamilies() {
		Set<String> families = new HashSet<String>();
		for (FieldAssignmentDetector detector : _detectors) {
			families.addAll(detector.getFieldEquivalencyFamilies());
		}
		return families;
	}

	private final List<FieldAssignmentDetector> _detectors;
	private final boolean _graceful_failures;
	private final AssignmentConfidence _max_confidence;
}
