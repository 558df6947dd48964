package com.dalvinia.trainer.playback.fields.asm2;

import com.dalvinia.trainer.playback.fields.FieldFacade;

/**
 * Configuration detector which finds nothing: it counts the fields examined,
 * so that the progress of a running ASM can be shown.
 */
public class FieldConfigurationMonitor implements FieldConfigurationDetector {

	@Override
	public AssignmentConfidence getMaximumConfidence() {
		return AssignmentConfidence.Fragmented;
	}

	@Override
	public void findAssignments(FieldAssignmentHarness harness, FieldSource fieldsource, AssignmentCollector collector) {
		synchronized (FieldConfigurationMonitor.class) {
			if (_field_count == 0) {
				_start_time = System.currentTimeMillis();
			}
			_field_count++;
			_most_recent_field = fieldsource.getField();
		}
	}

	/**
	 * Starts counting anew.
	 */
	public static synchronized void reset() {
		_field_count = 0;
		_start_time = 0;
		_most_recent_field = null;
	}

	/**
	 * @return the number of fields examined since the count started.
	 */
	public static synchronized long getFieldCount() {
		return _field_count;
	}

	/**
	 * @return milliseconds since the first field was examined.
	 */
	public static synchronized long getDuration() {
		return _field_count == 0 ? 0 : System.currentTimeMillis() - _start_time;
	}

	public static synchronized FieldFacade getMostRecentFieldFacade() {
		return _most_recent_field;
	}

	private static long _field_count;
	private static long _start_time;
	private static FieldFacade _most_recent_field;
}
