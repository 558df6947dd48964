package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The assignments found for the fields of a test case, in the order found.
 */
public class FieldAssignmentMap {

	/**
	 * @param concurrent true if several threads add assignments at once.
	 */
	public FieldAssignmentMap(boolean concurrent) {
		Map<FieldFacade, Assignment> map = new LinkedHashMap<FieldFacade, Assignment>();
		_assignments = concurrent ? Collections.synchronizedMap(map) : map;
		_confidences = concurrent ? Collections.synchronizedMap(new LinkedHashMap<FieldFacade, AssignmentConfidence>())
				: new LinkedHashMap<FieldFacade, AssignmentConfidence>();
	}

	/**
	 * Keeps the best assignment of the collector for the field (none, if it has none).
	 */
	public void addAssignment(FieldFacade field, AssignmentCollector collector) {
		_assignments.put(field, collector.getBestAssignment());
		_confidences.put(field, collector.getBestConfidence());
	}

	public void mergeAssignments(FieldAssignmentMap other) {
		synchronized (other._assignments) {
			_assignments.putAll(other._assignments);
			_confidences.putAll(other._confidences);
		}
	}

	/**
	 * @return the fields and their assignments; a field mapped without one has null.
	 */
	public Map<FieldFacade, Assignment> getAssignments() {
		synchronized (_assignments) {
			return new LinkedHashMap<FieldFacade, Assignment>(_assignments);
		}
	}

	public AssignmentConfidence getConfidence(FieldFacade field) {
		return _confidences.get(field);
	}

	public int size() {
		return _assignments.size();
	}

	/**
	 * Configures every mapped field with its assignment.
	 */
	public void assignFields(FieldAssignmentApplicator applicator) {
		for (Map.Entry<FieldFacade, Assignment> entry : getAssignments().entrySet()) {
			if (entry.getValue() != null) {
				applicator.assign(entry.getKey(), entry.getValue());
			}
		}
	}

	private final Map<FieldFacade, Assignment> _assignments;
	private final Map<FieldFacade, AssignmentConfidence> _confidences;
}
