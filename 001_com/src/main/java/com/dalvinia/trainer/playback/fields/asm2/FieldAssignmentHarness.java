package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;
import com.dalvinia.util.progress.CancelledOperationException;
import com.dalvinia.util.progress.ProgressListener;

/**
 * Runs a configuration detector over the fields of a test case's requests.
 */
public class FieldAssignmentHarness {

	public FieldAssignmentHarness(FieldConfigurationDetector detector, ParserRegistry parsers, HTTPTestCase testcase) {
		if (detector == null) throw new NullPointerException("detector");
		if (testcase == null) throw new NullPointerException("testcase");
		_detector = detector;
		_parsers = parsers;
		_testcase = testcase;
	}

	public void setProgressListener(ProgressListener listener) {
		_progress_listener = listener != null ? listener : NULL_LISTENER;
	}

	public HTTPTestCase getTestcase() {
		return _testcase;
	}

	public ParserRegistry getParserRegistry() {
		return _parsers;
	}

	/**
	 * @return an iterator standing at the transaction of the field.
	 */
	public AssignmentProspectIterator createProspectIterator(FieldSource fieldsource) {
		return new AssignmentProspectIterator(fieldsource);
	}

	/**
	 * @return the root of the fields of the transaction's request.
	 */
	protected HttpRequestFieldFacade getRequestField(HttpTransaction txn) {
		return new HttpRequestFieldFacade(txn);
	}

	/**
	 * Runs the detector on the field.
	 */
	protected void collectAssignments(FieldSource fieldsource, AssignmentCollector collector) {
		_detector.findAssignments(this, fieldsource, collector);
	}

	/**
	 * @return the best confidence the detector can give.
	 */
	protected AssignmentConfidence getMaxConfidence() {
		return _detector.getMaximumConfidence();
	}

	private static final ProgressListener NULL_LISTENER = new ProgressListener() {
		@Override
		public void stepCompleted() {
		}

		@Override
		public void checkForCancellation() throws CancelledOperationException {
		}
	};

	protected final HTTPTestCase _testcase;
	protected ProgressListener _progress_listener = NULL_LISTENER;
	private final FieldConfigurationDetector _detector;
	private final ParserRegistry _parsers;
}
