/*
 * Classifies how a system behaved under rising load, given one measurement per user level in list
 * order. analyze compares each level with the one before it in a single pass. Each step is first
 * checked for an error-rate spike or throughput collapse, which ends the pass. Otherwise two runs
 * are tracked: response-time jumps that mark a knee, and near-flat CPU that marks a plateau. The
 * combination of knee and plateau then picks the diagnosis, and the CpuAnalysis carries user
 * counts, CPU ceiling, headroom and a readable reason.
 */
package com.dalvinia.trainer.asm.assistant.report;

import java.util.List;

public class CpuBottleneckAnalyzer
{
    public enum Diagnosis
    {
        HEALTHY_SCALING,
        CPU_BOUND,
        CONCURRENCY_BOUND,
        SYSTEM_OVERLOAD
    }

    /**
     * One measurement step; cpuPercent and errorRate are on a 0–100 percent scale, as the 100
     * minus CPU headroom and the 5.0 error check assume.
     */
    public static class UserLevelData
    {
        public int users;
        public double cpuPercent;
        public double rtSeconds;
        public double errorRate;
        public double throughput;

        public UserLevelData(int users, double cpuPercent, double rtSeconds,
                             double errorRate, double throughput)
        {
            this.users = users;
            this.cpuPercent = cpuPercent;
            this.rtSeconds = rtSeconds;
            this.errorRate = errorRate;
            this.throughput = throughput;
        }
    }

    /**
     * Result holder whose defaults stay in place for anything the analysis never finds, so a zero
     * user count normally means the event did not occur.
     */
    public static class CpuAnalysis
    {
        public Diagnosis diagnosis = Diagnosis.HEALTHY_SCALING;
        public String reason = "";
        public double cpuCeilingPercent = 0;
        public int cpuPlateauAtUsers = 0;
        public int rtKneeAtUsers = 0;
        public int overloadAtUsers = 0;
        public double cpuHeadroomPercent = 0;
    }

    /**
     * Relative response-time rise between adjacent levels that counts toward a knee; it must also
     * exceed 0.5 s absolute, so tiny fast responses cannot trip it.
     */
    private static final double RT_KNEE_THRESHOLD = 0.20;
    /**
     * Error-rate rise, in percentage points between adjacent levels, above which the step counts
     * as overload.
     */
    private static final double ERROR_SPIKE_THRESHOLD = 3.0;
    private static final int CONSECUTIVE_STEPS = 2;

    public static CpuAnalysis analyze(List<UserLevelData> levels)
    {
        CpuAnalysis result = new CpuAnalysis();
        // With fewer than two levels there is no pair to compare, so the default HEALTHY_SCALING
        // diagnosis is returned with only an explanatory reason.
        if (levels == null || levels.size() < 2)
        {
            result.reason = "Insufficient data for CPU analysis (need at least 2 user levels)";
            return result;
        }

        boolean overloadDetected = false;
        boolean rtKneeDetected = false;
        boolean cpuPlateauDetected = false;

        int rtKneeConsecutive = 0;
        int cpuPlateauConsecutive = 0;

        for (int i = 1; i < levels.size(); i++)
        {
            UserLevelData prev = levels.get(i - 1);
            UserLevelData curr = levels.get(i);

            double dErrorRate = curr.errorRate - prev.errorRate;

            boolean throughputDroppedSharply =
                    prev.throughput > 0 && curr.throughput < prev.throughput * 0.5;
            boolean errorRateSubstantial = curr.errorRate > 5.0;
            // All three conditions must hold: throughput 100 to 40 with an 8% error rate and 6 s
            // response time collapses, while the same drop at 3 s does not.
            boolean throughputCollapse = throughputDroppedSharply && errorRateSubstantial && curr.rtSeconds > 5.0;

            // Overload ends the pass, so knee or plateau values already recorded stay in the
            // result but later levels are never examined; the ceiling and headroom set here
            // replace any plateau values.
            if (dErrorRate > ERROR_SPIKE_THRESHOLD || throughputCollapse)
            {
                overloadDetected = true;
                result.overloadAtUsers = curr.users;
                result.diagnosis = Diagnosis.SYSTEM_OVERLOAD;
                result.cpuCeilingPercent = curr.cpuPercent;
                result.cpuHeadroomPercent = 100.0 - curr.cpuPercent;
                result.reason = String.format(
                        "System overload detected at %d users. Error rate increased by %.1f percentage points (to %.1f%%). "
                                + "CPU at %.0f%% with %.0f%% headroom, so the bottleneck is upstream of CPU "
                                + "(connection pool exhaustion, database lock contention, or upstream service throttling).",
                        curr.users, dErrorRate, curr.errorRate,
                        curr.cpuPercent, 100.0 - curr.cpuPercent);
                break;
            }

            // Skipped once a knee is found; a zero previous response time skips the step without
            // resetting the run, which avoids dividing by zero.
            if (!rtKneeDetected && prev.rtSeconds > 0)
            {
                double rtIncreasePct = (curr.rtSeconds - prev.rtSeconds) / prev.rtSeconds;
                double rtIncreaseAbs = curr.rtSeconds - prev.rtSeconds;
                // Example: 1.0 s, then 1.6 s (+60%, +0.6 s), then 2.5 s (+56%, +0.9 s) gives two
                // qualifying steps in a row.
                if (rtIncreasePct > RT_KNEE_THRESHOLD && rtIncreaseAbs > 0.5)
                {
                    rtKneeConsecutive++;
                    if (rtKneeConsecutive >= CONSECUTIVE_STEPS)
                    {
                        rtKneeDetected = true;
                        // With CONSECUTIVE_STEPS of 2 this is levels[i-1], the level reached by
                        // the first step of the run.
                        result.rtKneeAtUsers = levels.get(i - CONSECUTIVE_STEPS + 1).users;
                    }
                }
                else
                {
                    rtKneeConsecutive = 0;
                }
            }

            double absCpuChange = Math.abs(curr.cpuPercent - prev.cpuPercent);
            // The flat band is 3 points or 8% of current CPU, whichever is larger: at 80% CPU a
            // change under 6.4 points counts as flat, while at 20% the 3-point floor applies.
            double cpuNoiseThreshold = Math.max(3.0, curr.cpuPercent * 0.08);
            if (absCpuChange < cpuNoiseThreshold)
            {
                cpuPlateauConsecutive++;
                // The counter keeps growing after detection, but the flag keeps the first
                // plateau's level, ceiling and headroom.
                if (cpuPlateauConsecutive >= CONSECUTIVE_STEPS && !cpuPlateauDetected)
                {
                    cpuPlateauDetected = true;
                    result.cpuPlateauAtUsers = levels.get(i - CONSECUTIVE_STEPS + 1).users;
                    result.cpuCeilingPercent = curr.cpuPercent;
                    result.cpuHeadroomPercent = 100.0 - curr.cpuPercent;
                }
            }
            else
            {
                cpuPlateauConsecutive = 0;
            }
        }

        if (!overloadDetected)
        {
            if (cpuPlateauDetected && rtKneeDetected)
            {
                result.diagnosis = Diagnosis.CONCURRENCY_BOUND;
                result.reason = String.format(
                        "CPU plateaued at %.0f%% at %d users while response times continued degrading "
                                + "(RT knee at %d users). The server has %.0f%% unused CPU capacity it cannot utilize. "
                                + "The bottleneck is a concurrency limitation, most likely connection pool exhaustion, "
                                + "thread pool saturation, or database lock contention.",
                        result.cpuCeilingPercent, result.cpuPlateauAtUsers,
                        result.rtKneeAtUsers, result.cpuHeadroomPercent);
            }
            else if (rtKneeDetected && !cpuPlateauDetected)
            {
                // Without a plateau, the ceiling is the highest CPU at any level, including levels
                // after the knee; the maximum starts at 0.
                result.diagnosis = Diagnosis.CPU_BOUND;
                double maxCpu = 0;
                for (UserLevelData level : levels)
                {
                    if (level.cpuPercent > maxCpu) maxCpu = level.cpuPercent;
                }
                result.cpuCeilingPercent = maxCpu;
                result.cpuHeadroomPercent = 100.0 - maxCpu;
                result.reason = String.format(
                        "CPU continued climbing to %.0f%% as response times degraded (RT knee at %d users). "
                                + "The bottleneck appears to be CPU-bound, so optimization should focus on "
                                + "reducing computational cost per request.",
                        maxCpu, result.rtKneeAtUsers);
            }
            else
            {
                // Also reached for a plateau without a knee, in which case the plateau's ceiling,
                // headroom and user count remain set.
                result.diagnosis = Diagnosis.HEALTHY_SCALING;
                result.reason = "The system scaled without significant response time degradation or CPU plateau across the tested load range.";
            }
        }

        return result;
    }
}
