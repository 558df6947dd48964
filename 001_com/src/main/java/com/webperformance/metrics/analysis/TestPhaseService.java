package com.webperformance.metrics.analysis;

import static com.dalvinia.datamodel.metrics.PredefinedMetricDefinition.TOTAL_USERS;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;

/**
 * The phase of a load test (ramping up, at its peak, ramping down, complete) from its users and
 * progress.
 */
public class TestPhaseService
{
	public static class TestPhaseResult
	{
		public String status;
		public String phase;
		public long activeUsers;
		public long peakUsers;
		public double percentComplete;
		public long elapsedTimeMs;
		public long remainingTimeMs;
		public int sampleCount;
		public long targetUsers;
		public String profileName;
		public long totalDurationMs;
	}

	/**
	 * @return the status of a test that is no longer running: COMPLETED if it ran its profile's
	 *         duration, else (stopped or halted) INCOMPLETE, with how much of it ran
	 */
	public TestPhaseResult analyzeCompleted(LoadtestResult result)
	{
		TestPhaseResult phase = new TestPhaseResult();
		phase.phase = "COMPLETE";
		IMetricSet summary = result.getMetricSetMap().getSet(result.getDefinition().getTestSummaryDefinition().getSetId());
		if (summary != null) {
			for (ISample sample : summary.getSampleList()) {
				Number users = sample.getValue(TOTAL_USERS);
				if (users != null)
					phase.peakUsers = Math.max(phase.peakUsers, users.longValue());
			}
			phase.sampleCount = summary.getNumberSamples();
		}
		phase.activeUsers = 0;
		LoadProfile profile = result.getLoadProfile();
		phase.percentComplete = profile == null || profile.getTotalDuration() <= 0 ? 100.0
			: Math.min(100.0, result.getDuration() * 100.0 / profile.getTotalDuration());
		phase.status = result.isComplete() && phase.percentComplete >= 100.0 ? "COMPLETED" : "INCOMPLETE";
		phase.elapsedTimeMs = result.getDuration();
		phase.remainingTimeMs = 0;
		if (profile != null) {
			phase.profileName = profile.getName();
			phase.targetUsers = profile.getEstimatedMaxUsers();
			phase.totalDurationMs = profile.getTotalDuration();
		}
		return phase;
	}

	/**
	 * @return RAMP_UP while fewer users than the target run in the first part of the test,
	 *         RAMP_DOWN when fewer run near its end, COMPLETE at its end, else STEADY_STATE
	 */
	public String determinePhase(long activeUsers, long targetUsers, double percentComplete)
	{
		if (percentComplete >= 100.0)
			return "COMPLETE";
		if (targetUsers > 0 && activeUsers < targetUsers)
			return percentComplete < 90.0 ? "RAMP_UP" : "RAMP_DOWN";
		return "STEADY_STATE";
	}
}
