package com.dalvinia.datamodel.metrics;

import java.util.Arrays;
import java.util.List;

/**
 * The metrics every test measures.
 */
public class PredefinedMetricDefinition extends MetricDefinition
{
	private static final long serialVersionUID = 1L;

	private PredefinedMetricDefinition(String name)
	{
		this(name, -1);
	}

	private PredefinedMetricDefinition(String name, int type)
	{
		super(name);
		_type = type;
	}

	/**
	 * @return the type code of a duration metric the analysis settings name (14..16 the
	 *         minimum, average and maximum page duration, 25..27 those of any duration), else -1
	 */
	public int getType()
	{
		return _type;
	}

	private final int _type;

	/** Transactions (hits) completed. */
	public static final PredefinedMetricDefinition HITS = new PredefinedMetricDefinition("Hits");
	/** Pages completed. */
	public static final PredefinedMetricDefinition PAGES = new PredefinedMetricDefinition("Pages");
	/** Errors recorded. */
	public static final PredefinedMetricDefinition ERRORS = new PredefinedMetricDefinition("Errors");
	/** Total duration of the pages completed, in milliseconds. */
	public static final PredefinedMetricDefinition PAGE_DURATION_TOTAL = new PredefinedMetricDefinition("Total page duration");
	/** Bytes received. */
	public static final PredefinedMetricDefinition BYTES_RECEIVED = new PredefinedMetricDefinition("Bytes received");

	/** Time of the sample, in milliseconds from the start of the test. */
	public static final PredefinedMetricDefinition ELAPSED_TIME = new PredefinedMetricDefinition("Elapsed Time");
	/** Users running at the time of the sample. */
	public static final PredefinedMetricDefinition TOTAL_USERS = new PredefinedMetricDefinition("Users");
	/** The user level a merged sample stands for (a {@code UserLevel}, not a number). */
	public static final PredefinedMetricDefinition USER_LEVEL = new PredefinedMetricDefinition("User Level");
	/** Hits per second. */
	public static final PredefinedMetricDefinition HITS_SEC = new PredefinedMetricDefinition("Hits/sec");
	/** Pages completed (the same as {@link #PAGES}). */
	public static final PredefinedMetricDefinition PAGES_COMPLETED = new PredefinedMetricDefinition("Pages Completed");
	/** Pages per second. */
	public static final PredefinedMetricDefinition PAGES_PER_SEC = new PredefinedMetricDefinition("Pages/sec");
	/** Pages (or, for a transaction, hits) that ended with an error. */
	public static final PredefinedMetricDefinition PAGES_FAILED = new PredefinedMetricDefinition("Pages Failed");
	/** Pages failed in the sample period, as the dashboard names it. */
	public static final PredefinedMetricDefinition TOTAL_PAGES_FAILED = new PredefinedMetricDefinition("Total Pages Failed");
	/** Errors in the sample period, as the dashboard names it. */
	public static final PredefinedMetricDefinition TOTAL_ERRORS = new PredefinedMetricDefinition("Total Errors");
	/** Completions without an error. */
	public static final PredefinedMetricDefinition SUCCESSES = new PredefinedMetricDefinition("Successes");
	/** Completions that ended with an error. */
	public static final PredefinedMetricDefinition FAILURES = new PredefinedMetricDefinition("Failures");
	/** The failures as a fraction (0..1) of the completions and failures. */
	public static final PredefinedMetricDefinition PAGE_FAILURE_RATE = new PredefinedMetricDefinition("Page Failure Rate");
	/** Average page duration, in milliseconds. */
	public static final PredefinedMetricDefinition AVG_PAGE_DUR = new PredefinedMetricDefinition("Average Page Duration", 15);
	/** Shortest page duration, in milliseconds. */
	public static final PredefinedMetricDefinition MIN_PAGE_DUR = new PredefinedMetricDefinition("Minimum Page Duration", 14);
	/** Longest page duration, in milliseconds. */
	public static final PredefinedMetricDefinition MAX_PAGE_DUR = new PredefinedMetricDefinition("Maximum Page Duration", 16);
	/** Total duration of the transactions completed, in milliseconds. */
	public static final PredefinedMetricDefinition DURATION_TOTAL = new PredefinedMetricDefinition("Total duration");
	/** Average duration (of a transaction; of a page where no transaction was timed), in milliseconds. */
	public static final PredefinedMetricDefinition AVG_DUR = new PredefinedMetricDefinition("Average Duration", 26);
	/** Shortest duration, in milliseconds. */
	public static final PredefinedMetricDefinition MIN_DUR = new PredefinedMetricDefinition("Minimum Duration", 25);
	/** Longest duration, in milliseconds. */
	public static final PredefinedMetricDefinition MAX_DUR = new PredefinedMetricDefinition("Maximum Duration", 27);
	/** Bits per second the users sent and received. */
	public static final PredefinedMetricDefinition BANDWIDTH_OUT = new PredefinedMetricDefinition("Bandwidth Out");

	// the metrics of a monitored server
	public static final PredefinedMetricDefinition CPU_PCT = new PredefinedMetricDefinition("CPU %");
	public static final PredefinedMetricDefinition MEMORY_PCT = new PredefinedMetricDefinition("OS Memory %");
	public static final PredefinedMetricDefinition DISK_READS_PERSEC = new PredefinedMetricDefinition("Disk Reads/sec");
	public static final PredefinedMetricDefinition DISK_WRITES_PERSEC = new PredefinedMetricDefinition("Disk Writes/sec");
	public static final PredefinedMetricDefinition NETWORK_BYTES_RX_PERSEC = new PredefinedMetricDefinition("Network Bytes Received/sec");
	public static final PredefinedMetricDefinition NETWORK_BYTES_TX_PERSEC = new PredefinedMetricDefinition("Network Bytes Sent/sec");
	public static final PredefinedMetricDefinition NETWORK_PACKETS_RX_PERSEC = new PredefinedMetricDefinition("Network Packets Received/sec");
	public static final PredefinedMetricDefinition NETWORK_PACKETS_TX_PERSEC = new PredefinedMetricDefinition("Network Packets Sent/sec");
	public static final PredefinedMetricDefinition RDS_DATABASE_CONNECTIONS = new PredefinedMetricDefinition("Database Connections");
	public static final PredefinedMetricDefinition RDS_FREEABLE_MEMORY = new PredefinedMetricDefinition("Freeable Memory");
	public static final PredefinedMetricDefinition RDS_FREE_STORAGE_SPACE = new PredefinedMetricDefinition("Free Storage Space");
	public static final PredefinedMetricDefinition RDS_REPLICA_LAG = new PredefinedMetricDefinition("Replica Lag");

	/**
	 * @return the metrics of the samples of a test's metric sets (test summary, profile entry,
	 *         page, transaction), in the order of their columns
	 */
	public static List<MetricDefinition> getLoadtestMetrics()
	{
		return Arrays.<MetricDefinition>asList(ELAPSED_TIME, TOTAL_USERS, HITS, HITS_SEC, PAGES, PAGES_COMPLETED, PAGES_PER_SEC,
			ERRORS, TOTAL_ERRORS, PAGES_FAILED, TOTAL_PAGES_FAILED, SUCCESSES, FAILURES, PAGE_FAILURE_RATE,
			PAGE_DURATION_TOTAL, AVG_PAGE_DUR, MIN_PAGE_DUR, MAX_PAGE_DUR, DURATION_TOTAL, AVG_DUR, MIN_DUR, MAX_DUR,
			BYTES_RECEIVED, BANDWIDTH_OUT);
	}

	/**
	 * Keeps one instance of each metric when results are read back.
	 */
	private Object readResolve()
	{
		for (java.lang.reflect.Field field : PredefinedMetricDefinition.class.getFields()) {
			try {
				Object value = field.get(null);
				if (value instanceof PredefinedMetricDefinition && ((PredefinedMetricDefinition)value).getName().equals(getName()))
					return value;
			} catch (IllegalAccessException e) {
				// not one of the constants
			}
		}
		return this;
	}
}
