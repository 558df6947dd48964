package com.dalvinia.datamodel.metrics.loadtest.analysis;

import static com.dalvinia.datamodel.metrics.PredefinedMetricDefinition.*;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;

/**
 * The totals of one metric set of a test (a page, a transaction) over all its samples: the
 * completions, failures and durations; and its samples merged per user level.
 */
abstract class MetricSetAnalysisFacade
{
	MetricSetAnalysisFacade(LoadtestAnalysisFacade analysis, MetricSetDefinition definition)
	{
		_analysis = analysis;
		_definition = definition;
		LoadtestResult result = analysis.getResult();
		_set = definition == null ? null : result.getMetricSetMap().get(definition);
		if (_set == null)
			return;
		for (ISample sample : _set.getSampleList()) {
			boolean pages = sample.getValue(PAGES) != null;
			_completions += count(sample, pages ? PAGES : HITS);
			_failures += count(sample, FAILURES);
			Number total = sample.getValue(pages ? PAGE_DURATION_TOTAL : DURATION_TOTAL);
			if (total != null) {
				_duration_total += total.longValue();
				_timed += count(sample, pages ? PAGES : HITS);
			}
			Number min = sample.getValue(MIN_PAGE_DUR);
			if (min != null && (_min < 0 || min.longValue() < _min))
				_min = min.longValue();
			Number max = sample.getValue(MAX_PAGE_DUR);
			if (max != null && max.longValue() > _max)
				_max = max.longValue();
		}
	}

	private static long count(ISample sample, com.dalvinia.datamodel.metrics.MetricDefinition metric)
	{
		Number value = sample.getValue(metric);
		return value == null ? 0 : value.longValue();
	}

	public String getName()
	{
		return _definition.getName();
	}

	public MetricSetDefinition getSetDefinition()
	{
		return _definition;
	}

	/**
	 * @return the set's samples, or null if it has none
	 */
	public IMetricSet getMetricSet()
	{
		return _set;
	}

	public long getCompletionsValue()
	{
		return _completions;
	}

	public long getFailuresValue()
	{
		return _failures;
	}

	/**
	 * @return the failures as a fraction of the completions and failures (0..1)
	 */
	public double getFailureRateValue()
	{
		long all = _completions + _failures;
		return all == 0 ? 0.0 : (double)_failures / all;
	}

	/**
	 * @return the average duration, in milliseconds (0 if none was timed)
	 */
	public long getAverageDurationValue()
	{
		return _timed == 0 ? 0 : _duration_total / _timed;
	}

	public long getMinimumDurationValue()
	{
		return _min < 0 ? 0 : _min;
	}

	public long getMaximumDurationValue()
	{
		return _max;
	}

	/**
	 * @return the longest duration of any sample period, in milliseconds
	 */
	public long getPeakMaxDurationValue()
	{
		return _max;
	}

	/**
	 * @return the total of the durations, in milliseconds
	 */
	public long getTotalDurationValue()
	{
		return _duration_total;
	}

	/**
	 * @return the definition of {@link #getUserLevelMetricSet()}
	 */
	public MetricSetDefinition getUserLevelMetricSetDefinition()
	{
		if (_user_level_def == null)
			getUserLevelMetricSet();
		return _user_level_def;
	}

	/**
	 * @return the set's samples merged per user level of the test (one sample per level), or null
	 */
	public IMetricSet getUserLevelMetricSet()
	{
		if (_set == null)
			return null;
		if (_user_level_set == null) {
			_user_level_def = new MetricSetDefinition(_definition.getSetId(), _definition);
			_user_level_set = new UserLevelMergedMetricSetFactory(_analysis.getAnalysisUserLevels()).createMergedMetricSet(_user_level_def, _set, _analysis.getResult());
		}
		return _user_level_set;
	}

	@Override
	public String toString()
	{
		return getName();
	}

	final LoadtestAnalysisFacade _analysis;
	private final MetricSetDefinition _definition;
	private final IMetricSet _set;
	private long _completions;
	private long _failures;
	private long _duration_total;
	private long _timed;
	private long _min = -1;
	private long _max;
	private MetricSetDefinition _user_level_def;
	private IMetricSet _user_level_set;
}
