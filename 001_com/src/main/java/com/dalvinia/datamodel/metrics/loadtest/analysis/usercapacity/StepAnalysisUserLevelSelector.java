package com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity;

import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The user levels of the steps of a test: each number of users that the test summary's samples
 * show held for more than one sample (while the users ramp from one step to the next, the
 * number held for one sample only is left out).  If no number was held, every one counts.
 */
public class StepAnalysisUserLevelSelector implements UserLevelSelector, java.io.Serializable
{
	private static final long serialVersionUID = 1L;

	public List<UserLevel> getLevels(LoadtestResult result)
	{
		MetricSetDefinition summary_def = result.getDefinition().getTestSummaryDefinition();
		IMetricSet summary = result.getMetricSetMap().getSet(summary_def.getSetId());
		LoadtestAnalysisFilter filter = result.getAnalysisFilter();
		Map<Integer, Integer> samples_per_users = new TreeMap<Integer, Integer>();
		if (summary != null) {
			for (ISample sample : summary.getSampleList()) {
				if (filter != null && !filter.acceptSample(summary_def, summary, sample, LoadtestAnalysisContext.USER_LEVEL))
					continue;
				Number users = sample.getValue(PredefinedMetricDefinition.TOTAL_USERS);
				if (users == null || users.intValue() <= 0)
					continue;
				Integer count = samples_per_users.get(users.intValue());
				samples_per_users.put(users.intValue(), count == null ? 1 : count + 1);
			}
		}
		boolean held = false;
		for (int count : samples_per_users.values())
			held |= count > 1;
		List<UserLevel> levels = new ArrayList<UserLevel>();
		for (Map.Entry<Integer, Integer> entry : samples_per_users.entrySet()) {
			if (!held || entry.getValue() > 1)
				levels.add(new UserLevel(entry.getKey()));
		}
		return levels;
	}
}
