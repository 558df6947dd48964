package com.dalvinia.datamodel.metrics.loadtest;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.aldelix.trainer.model.testplan.ILiveTestPlanListener;
import com.aldelix.trainer.model.testplan.ISteppedLiveTestPlan;
import com.aldelix.trainer.model.testplan.ISteppedTestPlanBridge;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.MetricSetMap;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.net.http.HttpTransaction;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoadtestResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the results of a test (or replay) of a load profile, with a metric set for each
	 * metric set the profile defines.
	 */
	public LoadtestResult(LoadProfile profile) {
		_name = profile.getName();
		_profile = profile;
		_definition = new LoadtestResultDefinition(profile);
		for (MetricSetDefinition def : _definition.getMetricSetDefinitions()) {
			_metric_sets.put(def, new MetricSet(def));
		}
	}

	public String getName() {
		return _name;
	}
	
	/**
	 * Renames the result, e.g. so that it is not taken for an earlier result of its profile.
	 */
	public void setName(String name) {
		_name = name;
	}
	
	/**
	 * @return the load profile the test played.
	 */
	public LoadProfile getLoadProfile() {
		return _profile;
	}
	
	public long getStartTime() {
		return _start_time;
	}
	
	public void setStartTime(long time) {
		_start_time = time;
	}
	
	public long getStopTime() {
		return _stop_time;
	}
	
	/**
	 * Ends the test: its duration runs from its start to this time.
	 */
	public void setStopTime(long time) {
		_stop_time = time;
		_duration = time - _start_time;
		_complete = true;
	}
	
	public long getDuration() {
		return _duration;
	}
	
	public boolean isComplete() {
		return _complete;
	}
	
	public LoadtestResultDefinition getDefinition() {
		return _definition;
	}
	
	/**
	 * @return the metric sets of the results by their definitions; changes are made while holding
	 *         the lock of the {@link com.dalvinia.datamodel.metrics.operation.MetricStorageService}
	 */
	public MetricSetMap getMetricSetMap() {
		return _metric_sets;
	}
	
	/**
	 * @return the samples taken of the test as a whole (of its test summary metric set)
	 */
	public int getNumberSamples() {
		IMetricSet summary = _metric_sets.get(_definition.getTestSummaryDefinition());
		return summary == null ? 0 : summary.getSamples().size();
	}
	
	/**
	 * @return the most users that ran at once (of the test summary's samples)
	 */
	public long getMaxUsers() {
		long max = 0;
		IMetricSet summary = _metric_sets.get(_definition.getTestSummaryDefinition());
		if (summary != null) {
			for (ISample sample : summary.getSamples()) {
				Number users = sample.getValue(PredefinedMetricDefinition.TOTAL_USERS);
				if (users != null)
					max = Math.max(max, users.longValue());
			}
		}
		return max;
	}
	
	/**
	 * @return the errors the users recorded, in the order they happened (a copy)
	 */
	public List<Error> getErrors() {
		synchronized (_errors) {
			return new ArrayList<Error>(_errors);
		}
	}
	
	public void addError(Error error) {
		synchronized (_errors) {
			_errors.add(error);
		}
	}
	
	/**
	 * @param set_id the id of a transaction's metric set
	 * @return the transaction of the test case played, or null if no transaction has that metric set
	 */
	public HttpTransaction findTransaction(int set_id) {
		for (MetricSetDefinition def : _definition.getTestSummaryDefinition().getProfileEntryDefinitions()) {
			HttpTransaction txn = ((ProfileEntryMetricSetDefinition)def).findTransaction(set_id);
			if (txn != null) {
				return txn;
			}
		}
		return null;
	}
	
	/**
	 * @return the thresholds the test's capacity is judged by: those configured for it, else the
	 *         defaults
	 */
	public LoadtestAnalysisSettings getAnalysisSettings() {
		return _analysis_settings != null ? _analysis_settings : new LoadtestAnalysisSettings();
	}
	
	/**
	 * @return the thresholds configured for the test, or null if it uses the defaults
	 */
	public LoadtestAnalysisSettings getConfiguredAnalysisSettings() {
		return _analysis_settings;
	}
	
	/**
	 * @param settings the thresholds of the test, or null for the defaults
	 */
	public void setAnalysisSettings(LoadtestAnalysisSettings settings) {
		_analysis_settings = settings;
	}
	
	/**
	 * @return the filter of the samples analysed, or null to analyse them all
	 */
	public LoadtestAnalysisFilter getAnalysisFilter() {
		return _analysis_filter;
	}
	
	public void setAnalysisFilter(LoadtestAnalysisFilter filter) {
		_analysis_filter = filter;
	}
	
	/**
	 * @return the way the user levels of the test are chosen, or null for the steps of the test
	 */
	public UserLevelSelector getUserLevelSelector() {
		return _user_level_selector;
	}
	
	public void setUserLevelSelector(UserLevelSelector selector) {
		_user_level_selector = selector;
	}
	
	/**
	 * Walks the test plan of the load profile through the test's duration, a second at a time,
	 * as the controller plays it.
	 * 
	 * @return the steps of the plan as the user reads them, in their order (empty without a plan)
	 */
	public List<IHumanReadableTestPlanStep> getTestPlanSteps() {
		final List<IHumanReadableTestPlanStep> steps = new ArrayList<IHumanReadableTestPlanStep>();
		if (_profile == null || _profile.getTestPlan() == null)
			return steps;
		final long duration = _profile.getTotalDuration();
		final long[] time = new long[1];
		final boolean[] stopped = new boolean[1];
		class Walk implements ISteppedTestPlanBridge, ILiveTestPlanListener {
			public long getTimeIntoTest() {
				return time[0];
			}
			public void adjustUsers(long users, long ramp_ms) {
			}
			public void stopTest() {
				stopped[0] = true;
			}
		}
		Walk walk = new Walk();
		ISteppedLiveTestPlan step = _profile.getTestPlan().createTestPlan();
		ISteppedLiveTestPlan shown = null;
		while (step != null && !stopped[0] && time[0] <= duration) {
			if (step != shown) {
				steps.add(step.getHumanReadableForm());
				shown = step;
			}
			step = step.performTestActions(walk, walk);
			time[0] += 1000;
		}
		return steps;
	}
	
	/**
	 * @param set_id the id of a transaction's metric set
	 * @return the test case of the transaction, or null if no transaction has that metric set
	 */
	public HTTPTestCase getTestcase(int set_id) {
		for (MetricSetDefinition def : _definition.getTestSummaryDefinition().getProfileEntryDefinitions()) {
			ProfileEntryMetricSetDefinition entry = (ProfileEntryMetricSetDefinition)def;
			if (entry.findTransaction(set_id) != null && entry.getProfileEntry().getITestcase() instanceof HTTPTestCase)
				return (HTTPTestCase)entry.getProfileEntry().getITestcase();
		}
		return null;
	}
	
	/**
	 * @return the AI report saved with the result (an encoded report envelope of the assistant),
	 *         or null if none was made
	 */
	public byte[] getAiReportBytes() {
		return _ai_report_bytes;
	}
	
	/**
	 * Keeps an AI report with the result; it is saved with the result in its repository.
	 * 
	 * @param bytes the encoded report envelope, or null to drop the saved report
	 */
	public void setAiReportBytes(byte[] bytes) {
		_ai_report_bytes = bytes;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	
	/**
	 * The samples of one metric set.
	 */
	static class MetricSet implements IMetricSet, Serializable {
		private static final long serialVersionUID = 1L;
		
		MetricSet(MetricSetDefinition definition) {
			_definition = definition;
		}
		
		public MetricSetDefinition getDefinition() {
			return _definition;
		}
		
		public List<ISample> getSamples() {
			return Collections.unmodifiableList(_samples);
		}
		
		public void addSample(ISample sample) {
			_samples.add(sample);
		}
		
		private final MetricSetDefinition _definition;
		private final List<ISample> _samples = new ArrayList<ISample>();
	}
	
	
	private String _name;
	private LoadProfile _profile;
	private long _start_time;
	private long _stop_time;
	private long _duration;
	private boolean _complete;
	private LoadtestResultDefinition _definition;
	private final MetricSetMap _metric_sets = new MetricSetMap();
	private LoadtestAnalysisSettings _analysis_settings;
	private LoadtestAnalysisFilter _analysis_filter;
	private UserLevelSelector _user_level_selector;
	private final List<Error> _errors = new ArrayList<Error>();
	private byte[] _ai_report_bytes;
}
