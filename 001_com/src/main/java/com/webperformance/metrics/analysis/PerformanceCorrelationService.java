package com.webperformance.metrics.analysis;

import static com.dalvinia.datamodel.metrics.PredefinedMetricDefinition.*;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;

import java.util.ArrayList;
import java.util.List;

/**
 * What the pages and the monitored servers measured around one moment of a test, to relate a
 * spike of durations or errors to the load and the servers at the time.
 */
public class PerformanceCorrelationService
{
	public static class PageMetricSnapshot
	{
		public String pageName;
		public String testcaseName;
		public long avgDurationMs;
		public long completions;
		public double failureRate;
	}

	public static class MetricValue
	{
		public String metricName;
		public double averageValue;
		public int sampleCount;
	}

	public static class ServerMetricSnapshot
	{
		public String serverName;
		public List<MetricValue> metrics;
	}

	public static class CorrelationResult
	{
		public long timestampOffsetMs;
		public long windowMs;
		public int activeUsersAtTimestamp;
		public List<PageMetricSnapshot> pageMetrics;
		public List<ServerMetricSnapshot> serverMetrics;
	}

	/**
	 * @param timestamp the moment, in milliseconds from the start of the test
	 * @param windowMs the time around it whose samples count (half before, half after)
	 */
	public CorrelationResult analyze(LoadtestAnalysisFacade facade, long timestamp, long windowMs)
	{
		CorrelationResult result = new CorrelationResult();
		result.timestampOffsetMs = timestamp;
		result.windowMs = windowMs;
		result.activeUsersAtTimestamp = LevelSample.usersAt(facade, timestamp);
		long from = timestamp - windowMs / 2, to = timestamp + windowMs / 2;
		result.pageMetrics = new ArrayList<PageMetricSnapshot>();
		for (PageAnalysisFacade page : LevelSample.pages(facade)) {
			long pages = 0, errors = 0, duration = 0;
			for (ISample sample : samples(page.getMetricSet(), from, to)) {
				pages += value(sample, PAGES);
				errors += value(sample, ERRORS);
				duration += value(sample, PAGE_DURATION_TOTAL);
			}
			if (pages == 0 && errors == 0)
				continue;
			PageMetricSnapshot snapshot = new PageMetricSnapshot();
			snapshot.pageName = page.getName();
			snapshot.testcaseName = page.getProfileEntry().getName();
			snapshot.avgDurationMs = pages == 0 ? 0 : duration / pages;
			snapshot.completions = pages;
			snapshot.failureRate = (double)errors / (pages + errors);
			result.pageMetrics.add(snapshot);
		}
		result.serverMetrics = new ArrayList<ServerMetricSnapshot>();
		for (ServerAnalysisFacade server : facade.getServers()) {
			ServerMetricSnapshot snapshot = new ServerMetricSnapshot();
			snapshot.serverName = server.getName();
			snapshot.metrics = new ArrayList<MetricValue>();
			List<ISample> samples = samples(server.getMetricSet(), from, to);
			for (int i = 0; i < server.getSetDefinition().getNumberDefinitions(); i++) {
				MetricDefinition metric = server.getSetDefinition().getDefinition(i);
				MetricValue value = new MetricValue();
				value.metricName = metric.getName();
				double sum = 0;
				for (ISample sample : samples) {
					Number number = sample.getValue(metric);
					if (number != null) {
						sum += number.doubleValue();
						value.sampleCount++;
					}
				}
				if (value.sampleCount > 0) {
					value.averageValue = sum / value.sampleCount;
					snapshot.metrics.add(value);
				}
			}
			result.serverMetrics.add(snapshot);
		}
		return result;
	}

	private static List<ISample> samples(IMetricSet set, long from, long to)
	{
		List<ISample> samples = new ArrayList<ISample>();
		if (set != null) {
			for (ISample sample : set.getSampleList()) {
				if (sample.getTime() >= from && sample.getTime() <= to)
					samples.add(sample);
			}
		}
		return samples;
	}

	private static long value(ISample sample, MetricDefinition metric)
	{
		Number value = sample.getValue(metric);
		return value == null ? 0 : value.longValue();
	}
}
