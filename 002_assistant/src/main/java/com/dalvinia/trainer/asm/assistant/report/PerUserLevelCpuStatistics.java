/*
 * Works out average and peak CPU per server for each analysis user level of a load test. compute
 * pulls two series from the result: the test summary's total users over elapsed time, and each
 * server's CPU percentage over elapsed time. It keeps only samples the analysis filter accepts for
 * the user-level context. computeFromInputs gives every CPU sample the user count in effect at its
 * time, maps that count to a UserLevel through findLevel, and aggregates per server and level.
 * Output is ordered by server name, then level, and missing input yields an empty list.
 */
package com.dalvinia.trainer.asm.assistant.report;

import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

public final class PerUserLevelCpuStatistics
{
   private PerUserLevelCpuStatistics()
   {
   }

   /**
    * Immutable row for one server at one user level; the constructor rejects a null name and a
    * negative sample count.
    */
   public static final class ServerLevelStats
   {
      private final String _serverName;
      private final int _userLevel;
      private final double _avgCpuPercent;
      private final double _peakCpuPercent;
      private final int _sampleCount;

      public ServerLevelStats(
            String serverName,
            int userLevel,
            double avgCpuPercent,
            double peakCpuPercent,
            int sampleCount)
      {
         if (serverName == null)
         {
            throw new IllegalArgumentException("serverName must not be null");
         }
         if (sampleCount < 0)
         {
            throw new IllegalArgumentException("sampleCount must be >= 0");
         }
         _serverName = serverName;
         _userLevel = userLevel;
         _avgCpuPercent = avgCpuPercent;
         _peakCpuPercent = peakCpuPercent;
         _sampleCount = sampleCount;
      }

      public String getServerName()
      {
         return _serverName;
      }

      public int getUserLevel()
      {
         return _userLevel;
      }

      public double getAvgCpuPercent()
      {
         return _avgCpuPercent;
      }

      public double getPeakCpuPercent()
      {
         return _peakCpuPercent;
      }

      public int getSampleCount()
      {
         return _sampleCount;
      }

      @Override
      public String toString()
      {
         return new StringBuilder("ServerLevelStats[")
               .append(_serverName)
               .append(", level=")
               .append(_userLevel)
               .append(", avg=")
               .append(_avgCpuPercent)
               .append(", peak=")
               .append(_peakCpuPercent)
               .append(", samples=")
               .append(_sampleCount)
               .append("]")
               .toString();
      }
   }

   /**
    * One CPU reading; elapsedMs is matched against the summary's elapsed-time keys, and both come
    * from the ELAPSED_TIME metric.
    */
   public static final class CpuSample
   {
      public final long elapsedMs;
      public final double cpuPercent;

      public CpuSample(long elapsedMs, double cpuPercent)
      {
         this.elapsedMs = elapsedMs;
         this.cpuPercent = cpuPercent;
      }
   }

   public static List<ServerLevelStats> compute(LoadtestAnalysisFacade analysis)
   {
      // Every missing piece, from the facade itself to the summary metric indexes, ends the
      // computation with an empty list.
      if (analysis == null)
      {
         return Collections.emptyList();
      }
      List<ServerAnalysisFacade> servers = analysis.getServers();
      if (servers == null || servers.isEmpty())
      {
         return Collections.emptyList();
      }
      List<UserLevel> userLevels = analysis.getAnalysisUserLevels();
      if (userLevels == null || userLevels.isEmpty())
      {
         return Collections.emptyList();
      }
      LoadtestResult result = analysis.getResult();
      if (result == null)
      {
         return Collections.emptyList();
      }

      MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
      if (summaryDef == null)
      {
         return Collections.emptyList();
      }
      int summaryUsersIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
      int summaryTimeIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
      if (summaryUsersIdx < 0 || summaryTimeIdx < 0)
      {
         return Collections.emptyList();
      }
      IMetricSet summarySet = result.getMetricSetMap().getSet(summaryDef.getSetId());
      if (summarySet == null)
      {
         return Collections.emptyList();
      }

      // When the result carries no filter, one freshly constructed LoadtestAnalysisFilter serves
      // every acceptSample call below.
      LoadtestAnalysisFilter filter = result.getAnalysisFilter();
      if (filter == null)
      {
         filter = new LoadtestAnalysisFilter();
      }

      // Maps elapsed time to total users, sorted by time, so floorEntry can find the user count in
      // effect at any moment; two summary samples at the same time keep the later one's count.
      NavigableMap<Long, Integer> usersByTime = new TreeMap<Long, Integer>();
      for (int i = 0; i < summarySet.getNumberSamples(); i++)
      {
         ISample summarySample;
         try
         {
            // A sample that cannot be read is skipped rather than aborting the whole series.
            summarySample = summarySet.getSample(i);
         }
         catch (Exception e)
         {
            continue;
         }
         if (!filter.acceptSample(summaryDef, summarySet, summarySample, LoadtestAnalysisContext.USER_LEVEL))
         {
            continue;
         }
         Object usersObj = summarySample.getMetric(summaryUsersIdx);
         Object timeObj = summarySample.getMetric(summaryTimeIdx);
         // Non-numeric or absent values are skipped; time is truncated to long and the user count
         // to int.
         if (!(usersObj instanceof Number) || !(timeObj instanceof Number))
         {
            continue;
         }
         usersByTime.put(((Number)timeObj).longValue(), ((Number)usersObj).intValue());
      }

      // Insertion-ordered map from server name to its CPU series; a later server with the same
      // name replaces the earlier one's samples.
      Map<String, List<CpuSample>> serverSamples = new LinkedHashMap<String, List<CpuSample>>();
      for (ServerAnalysisFacade server : servers)
      {
         MetricSetDefinition serverDef = server.getSetDefinition();
         IMetricSet serverSet = server.getMetricSet();
         if (serverDef == null || serverSet == null)
         {
            continue;
         }
         // Servers lacking a definition, a metric set, a CPU column or an elapsed-time column are
         // left out instead of failing the report.
         int cpuIdx = serverDef.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);
         int timeIdx = serverDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
         if (cpuIdx < 0 || timeIdx < 0)
         {
            continue;
         }
         List<CpuSample> samples = new ArrayList<CpuSample>();
         for (int j = 0; j < serverSet.getNumberSamples(); j++)
         {
            ISample serverSample;
            try
            {
               serverSample = serverSet.getSample(j);
            }
            catch (Exception e)
            {
               continue;
            }
            if (!filter.acceptSample(serverDef, serverSet, serverSample, LoadtestAnalysisContext.USER_LEVEL))
            {
               continue;
            }
            Object timeObj = serverSample.getMetric(timeIdx);
            Object cpuObj = serverSample.getMetric(cpuIdx);
            if (!(timeObj instanceof Number) || !(cpuObj instanceof Number))
            {
               continue;
            }
            samples.add(new CpuSample(((Number)timeObj).longValue(), ((Number)cpuObj).doubleValue()));
         }
         // A server with no accepted samples gets no entry and so produces no rows.
         if (!samples.isEmpty())
         {
            serverSamples.put(server.getName(), samples);
         }
      }

      return computeFromInputs(serverSamples, usersByTime, userLevels);
   }

   /**
    * Takes ready-made series, so the aggregation runs without a LoadtestAnalysisFacade; it returns
    * a new mutable list, empty when any input is null or empty.
    */
   public static List<ServerLevelStats> computeFromInputs(
         Map<String, List<CpuSample>> serverSamples,
         NavigableMap<Long, Integer> usersByTime,
         List<UserLevel> userLevels)
   {
      List<ServerLevelStats> result = new ArrayList<ServerLevelStats>();
      if (serverSamples == null || serverSamples.isEmpty())
      {
         return result;
      }
      if (usersByTime == null || usersByTime.isEmpty())
      {
         return result;
      }
      if (userLevels == null || userLevels.isEmpty())
      {
         return result;
      }

      List<String> serverNames = new ArrayList<String>(serverSamples.keySet());
      // Sorting names makes output order independent of the map's insertion order.
      Collections.sort(serverNames);

      for (String serverName : serverNames)
      {
         List<CpuSample> samples = serverSamples.get(serverName);
         if (samples == null || samples.isEmpty())
         {
            continue;
         }

         // Per level accumulator: { cpu sum, peak cpu, sample count }
         Map<UserLevel, double[]> perLevel = new LinkedHashMap<UserLevel, double[]>();

         for (CpuSample s : samples)
         {
            // floorEntry takes the latest summary time at or before the sample. With {0→10,
            // 60000→20}, a sample at 45000 falls under 10 users and one at 60000 under 20. Samples
            // earlier than the first summary time have no floor and are dropped.
            Map.Entry<Long, Integer> floor = usersByTime.floorEntry(s.elapsedMs);
            if (floor == null)
            {
               continue;
            }
            // A count that no configured level contains is dropped too.
            UserLevel level = findLevel(floor.getValue(), userLevels);
            if (level == null)
            {
               continue;
            }
            double[] acc = perLevel.get(level);
            if (acc == null)
            {
               // The peak starts at negative infinity so the first sample always sets it, even a
               // reading of 0.
               acc = new double[] { 0.0, Double.NEGATIVE_INFINITY, 0.0 };
               perLevel.put(level, acc);
            }
            acc[0] += s.cpuPercent;
            if (s.cpuPercent > acc[1])
            {
               acc[1] = s.cpuPercent;
            }
            acc[2] += 1.0;
         }

         List<UserLevel> levelsForServer = new ArrayList<UserLevel>(perLevel.keySet());
         // Orders levels by UserLevel's own compareTo, since the map holds them in first-seen
         // order.
         Collections.sort(levelsForServer, new Comparator<UserLevel>()
         {
            @Override
            public int compare(UserLevel a, UserLevel b)
            {
               return a.compareTo(b);
            }
         });
         for (UserLevel level : levelsForServer)
         {
            double[] acc = perLevel.get(level);
            int count = (int)acc[2];
            if (count == 0)
            {
               continue;
            }
            // For example, samples of 30 and 50 at one level give avg 40, peak 50, count 2.
            double avg = acc[0] / count;
            double peak = acc[1];
            int userLevelValue = level.getValue();
            result.add(new ServerLevelStats(serverName, userLevelValue, avg, peak, count));
         }
      }
      return result;
   }

   /**
    * Scans the list and returns the first level whose contains accepts the count, so list order
    * decides overlaps; returns null when none matches.
    */
   public static UserLevel findLevel(int users, List<UserLevel> userLevels)
   {
      for (UserLevel ul : userLevels)
      {
         if (ul.contains(users))
         {
            return ul;
         }
      }
      return null;
   }
}
