package com.dalvinia.datamodel.metrics.merging;

import static com.dalvinia.datamodel.metrics.PredefinedMetricDefinition.*;

import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Merges the samples of a metric set per user level: one sample per level, of the samples
 * taken while the test summary shows the level's number of users.  Counts and duration totals
 * add up, extremes are kept, and the rates are over the time of the merged samples.  The
 * merged set's definition gets the {@link com.dalvinia.datamodel.metrics.PredefinedMetricDefinition#USER_LEVEL}
 * column last, holding the {@link UserLevel}.
 */
public class UserLevelMergedMetricSetFactory
{
	public UserLevelMergedMetricSetFactory(List<UserLevel> levels)
	{
		_levels = new ArrayList<UserLevel>(levels);
		Collections.sort(_levels);
	}

	/**
	 * @param definition the definition of the merged set (given the user level column)
	 * @param set the set whose samples are merged
	 * @param result the results the set is of
	 * @return the merged set: a sample per level that has samples, fewest users first
	 */
	public IMetricSet createMergedMetricSet(MetricSetDefinition definition, IMetricSet set, LoadtestResult result)
	{
		definition.addDefinition(USER_LEVEL);
		MetricSetDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
		IMetricSet summary = result.getMetricSetMap().getSet(summary_def.getSetId());
		LoadtestAnalysisFilter filter = result.getAnalysisFilter();
		Map<Long, Integer> users_at = new HashMap<Long, Integer>();
		Map<Long, Long> period_at = new HashMap<Long, Long>();
		long previous = 0;
		if (summary != null) {
			for (ISample sample : summary.getSampleList()) {
				period_at.put(sample.getTime(), sample.getTime() - previous);
				previous = sample.getTime();
				if (filter != null && !filter.acceptSample(summary_def, summary, sample, LoadtestAnalysisContext.USER_LEVEL))
					continue;
				Number users = sample.getValue(TOTAL_USERS);
				if (users != null)
					users_at.put(sample.getTime(), users.intValue());
			}
		}

		MergedSet merged = new MergedSet(definition);
		for (UserLevel level : _levels) {
			Map<MetricDefinition, Number> values = new LinkedHashMap<MetricDefinition, Number>();
			long period = 0;
			long time = -1;
			for (ISample sample : set.getSampleList()) {
				Integer users = users_at.get(sample.getTime());
				if (users == null || !level.contains(users))
					continue;
				for (MetricDefinition metric : SUMMED)
					combine(values, metric, sample.getValue(metric), 0);
				combine(values, MIN_PAGE_DUR, sample.getValue(MIN_PAGE_DUR), -1);
				combine(values, MAX_PAGE_DUR, sample.getValue(MAX_PAGE_DUR), 1);
				Long sample_period = period_at.get(sample.getTime());
				period += sample_period == null ? 0 : sample_period;
				time = sample.getTime();
			}
			if (time < 0)
				continue;
			values.put(TOTAL_USERS, level.getValue());
			MetricSample sample = new MetricSample(definition, time, period, values);
			sample.setObject(USER_LEVEL, level);
			merged.addSample(sample);
		}
		return merged;
	}

	/**
	 * @param how 0 to add, -1 to keep the smallest, 1 the largest
	 */
	private static void combine(Map<MetricDefinition, Number> values, MetricDefinition metric, Number value, int how)
	{
		if (value == null)
			return;
		Number old = values.get(metric);
		if (old == null)
			values.put(metric, value.longValue());
		else if (how == 0)
			values.put(metric, old.longValue() + value.longValue());
		else
			values.put(metric, how < 0 ? Math.min(old.longValue(), value.longValue()) : Math.max(old.longValue(), value.longValue()));
	}

	private static class MergedSet implements IMetricSet
	{
		MergedSet(MetricSetDefinition definition)
		{
			_definition = definition;
		}

		public MetricSetDefinition getDefinition()
		{
			return _definition;
		}

		public List<ISample> getSamples()
		{
			return Collections.unmodifiableList(_samples);
		}

		public void addSample(ISample sample)
		{
			_samples.add(sample);
		}

		private final MetricSetDefinition _definition;
		private final List<ISample> _samples = new ArrayList<ISample>();
	}

	private static final List<MetricDefinition> SUMMED = Arrays.<MetricDefinition>asList(HITS, PAGES, PAGES_FAILED, ERRORS, PAGE_DURATION_TOTAL, DURATION_TOTAL, BYTES_RECEIVED);

	private final List<UserLevel> _levels;
}
