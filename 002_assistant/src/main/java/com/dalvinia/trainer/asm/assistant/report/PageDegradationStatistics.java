/*
 * Turns per-page average durations into degradation ratios between a baseline user level and a
 * capacity user level, then labels and orders them. computeFromInputs builds one PageStat per
 * PageMetric in input order. It divides the capacity duration by the baseline duration and hands
 * the ratio, with the page's error rate, to the supplied StatusLabelClassifier.
 * sortByDegradationDescending then ranks a copy of those stats.
 */
package com.dalvinia.trainer.asm.assistant.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class PageDegradationStatistics
{
   private PageDegradationStatistics()
   {
   }

   /**
    * Immutable per-page result; the three Double fields are null when the duration or ratio could
    * not be determined.
    */
   public static final class PageStat
   {
      public final String pageName;

      public final String testCaseName;

      public final Double baselineDurationMs;

      public final Double capacityDurationMs;

      public final Double degradationVsBaseline;

      public final StatusLabelClassifier.Label statusLabel;

      PageStat(
            String pageName,
            String testCaseName,
            Double baselineDurationMs,
            Double capacityDurationMs,
            Double degradationVsBaseline,
            StatusLabelClassifier.Label statusLabel)
      {
         this.pageName = pageName;
         this.testCaseName = testCaseName;
         this.baselineDurationMs = baselineDurationMs;
         this.capacityDurationMs = capacityDurationMs;
         this.degradationVsBaseline = degradationVsBaseline;
         this.statusLabel = statusLabel;
      }
   }

   public static final class PageMetric
   {
      public final String pageName;
      public final String testCaseName;
      /**
       * Keyed by user count; both the baseline and the capacity duration are looked up here.
       */
      public final Map<Integer, Double> avgDurationMsByUserLevel;
      public final double overallErrorRatePercent;

      public PageMetric(
            String pageName,
            String testCaseName,
            Map<Integer, Double> avgDurationMsByUserLevel,
            double overallErrorRatePercent)
      {
         this.pageName = pageName;
         this.testCaseName = testCaseName;
         this.avgDurationMsByUserLevel = avgDurationMsByUserLevel;
         this.overallErrorRatePercent = overallErrorRatePercent;
      }
   }

   public static List<PageStat> computeFromInputs(
         List<PageMetric> pages,
         int baselineUsers,
         Integer capacityUsers,
         StatusLabelClassifier classifier)
   {
      if (pages == null || pages.isEmpty())
      {
         return Collections.emptyList();
      }

      List<PageStat> stats = new ArrayList<PageStat>(pages.size());
      for (PageMetric p : pages)
      {
         Double baselineMs = p.avgDurationMsByUserLevel.get(baselineUsers);
         // A null capacityUsers leaves the capacity duration, and therefore the ratio, null for
         // every page.
         Double capacityMs = capacityUsers == null ? null : p.avgDurationMsByUserLevel.get(capacityUsers);
         Double degradation = null;
         // Needs both durations and a positive baseline; for example 200 ms at baseline and 500 ms
         // at capacity gives 2.5.
         if (baselineMs != null && capacityMs != null && baselineMs > 0.0)
         {
            degradation = capacityMs / baselineMs;
         }

         // Pages without a usable ratio are classified as undegraded
         double effectiveRatio = degradation == null ? 1.0 : degradation;
         // The last argument is always false here; the classifier receives the substitute ratio of
         // 1.0 while the stored degradation stays null.
         StatusLabelClassifier.Label label = classifier.classify(effectiveRatio, p.overallErrorRatePercent, false);

         stats.add(new PageStat(p.pageName, p.testCaseName, baselineMs, capacityMs, degradation, label));
      }
      // Returned read-only; sortByDegradationDescending works on its own copy, so it does not need
      // a mutable list.
      return Collections.unmodifiableList(stats);
   }

   public static List<PageStat> sortByDegradationDescending(List<PageStat> stats)
   {
      List<PageStat> copy = new ArrayList<PageStat>(stats);
      // Largest ratio first, null ratios last; Collections.sort is stable, so equal ratios and
      // null entries keep their input order.
      Collections.sort(copy, new Comparator<PageStat>()
      {
         @Override
         public int compare(PageStat a, PageStat b)
         {
            if (a.degradationVsBaseline == null && b.degradationVsBaseline == null)
            {
               return 0;
            }
            if (a.degradationVsBaseline == null)
            {
               return 1;
            }
            if (b.degradationVsBaseline == null)
            {
               return -1;
            }
            return Double.compare(b.degradationVsBaseline, a.degradationVsBaseline);
         }
      });
      return copy;
   }
}
