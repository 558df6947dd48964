package com.dalvinia.datamodel.metrics.loadtest.analysis;

import static com.dalvinia.datamodel.metrics.PredefinedMetricDefinition.*;

import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.util.Error;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.StepAnalysisUserLevelSelector;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevelSelector;
import com.dalvinia.report.failures.ErrorModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The analysis of a load test's results, as the result editor shows it: the totals of the
 * test, its profile entries with their pages and transactions, the monitored servers, the user
 * levels and the errors.
 */
public class LoadtestAnalysisFacade
{
	public LoadtestAnalysisFacade(LoadtestResult result)
	{
		_result = result;
	}

	public LoadtestResult getResult()
	{
		return _result;
	}

	/**
	 * @return the test summary's samples, or null
	 */
	public IMetricSet getSummaryMetricSet()
	{
		return _result.getMetricSetMap().getSet(_result.getDefinition().getTestSummaryDefinition().getSetId());
	}

	/**
	 * @return the most users that ran at once
	 */
	public int getMaxUsersValue()
	{
		int max = 0;
		IMetricSet summary = getSummaryMetricSet();
		if (summary != null) {
			for (ISample sample : summary.getSampleList()) {
				Number users = sample.getValue(TOTAL_USERS);
				if (users != null)
					max = Math.max(max, users.intValue());
			}
		}
		return max;
	}

	/**
	 * @return the hits of the test, formatted with separators (such as "6,059")
	 */
	public String getTotalHits()
	{
		return String.format("%,d", total(HITS));
	}

	/**
	 * @return the failures (errors) of the test, formatted with separators
	 */
	public String getTotalFailures()
	{
		return String.format("%,d", total(ERRORS));
	}

	private long total(MetricDefinition metric)
	{
		long total = 0;
		IMetricSet summary = getSummaryMetricSet();
		if (summary != null) {
			for (ISample sample : summary.getSampleList()) {
				Number value = sample.getValue(metric);
				if (value != null)
					total += value.longValue();
			}
		}
		return total;
	}

	/**
	 * @return the servers monitored during the test; none while no server monitor is set up
	 */
	public List<ServerAnalysisFacade> getServers()
	{
		return new ArrayList<ServerAnalysisFacade>();
	}

	/**
	 * @return the entries of the load profile, in its order
	 */
	public List<ProfileEntryAnalysisFacade> getProfileEntries()
	{
		List<ProfileEntryAnalysisFacade> entries = new ArrayList<ProfileEntryAnalysisFacade>();
		for (MetricSetDefinition def : _result.getDefinition().getTestSummaryDefinition().getProfileEntryDefinitions())
			entries.add(new ProfileEntryAnalysisFacade(this, (ProfileEntryMetricSetDefinition)def));
		return entries;
	}

	/**
	 * @return the user levels of the test, by its selector (the steps of the test by default)
	 */
	public List<UserLevel> getAnalysisUserLevels()
	{
		if (_levels == null) {
			UserLevelSelector selector = _result.getUserLevelSelector();
			if (selector == null)
				selector = new StepAnalysisUserLevelSelector();
			_levels = selector.getLevels(_result);
		}
		return _levels;
	}

	/**
	 * @return the errors of the test, one model per description and transaction, in the order
	 *         they first happened
	 */
	public List<ErrorModel> getErrors()
	{
		Map<String, ErrorModel> models = new LinkedHashMap<String, ErrorModel>();
		for (Error error : _result.getErrors()) {
			int set_id = error instanceof PlaybackError ? ((PlaybackError)error).getMetricSetId() : -1;
			String key = error.getDescription() + "\n" + set_id;
			ErrorModel model = models.get(key);
			if (model == null)
				models.put(key, new ErrorModel(error));
			else
				model.addOccurrence(error);
		}
		return new ArrayList<ErrorModel>(models.values());
	}

	private final LoadtestResult _result;
	private List<UserLevel> _levels;
}
