package com.dalvinia.datamodel.metrics;

import static com.dalvinia.datamodel.metrics.PredefinedMetricDefinition.*;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A sample of a metric set: what its users measured over one sample period (hits, pages,
 * pages failed, errors, duration totals and extremes, bytes, the users running; the errors since the start
 * of the test).  The other metrics of the
 * set's columns (rates, averages, failures) are worked out from those.
 */
public class MetricSample implements ISample, Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * @param definition the metric set the sample is of
	 * @param time the end of the sample period, in milliseconds from the start of the test
	 * @param period the length of the sample period, in milliseconds (0 if not known)
	 * @param values the measured values
	 */
	public MetricSample(MetricSetDefinition definition, long time, long period, Map<MetricDefinition, ? extends Number> values)
	{
		_definition = definition;
		_time = time;
		_period = period;
		_values = new LinkedHashMap<MetricDefinition, Number>(values);
	}

	public MetricSetDefinition getDefinition()
	{
		return _definition;
	}

	public long getTime()
	{
		return _time;
	}

	/**
	 * @return the length of the sample period, in milliseconds (0 if not known)
	 */
	public long getPeriod()
	{
		return _period;
	}

	/**
	 * Sets a value that is not a number, such as the user level of a merged sample.
	 */
	public void setObject(MetricDefinition metric, Object value)
	{
		_objects.put(metric.getName(), value);
	}

	public Object getMetric(int index)
	{
		MetricDefinition metric = _definition.getDefinition(index);
		Object value = _objects.get(metric.getName());
		return value != null ? value : getValue(metric);
	}

	public Number getValue(MetricDefinition metric)
	{
		Number value = raw(metric);
		if (value != null)
			return value;
		String name = metric.getName();
		if (name.equals(ELAPSED_TIME.getName()))
			return _time;
		if (name.equals(PAGES_COMPLETED.getName()) || name.equals(SUCCESSES.getName()))
			return completions();
		if (name.equals(PAGES_FAILED.getName()) || name.equals(FAILURES.getName()))
			return failures();
		if (name.equals(PAGE_FAILURE_RATE.getName())) {
			long all = completions() + failures();
			return all == 0 ? 0.0 : (double)failures() / all;
		}
		if (name.equals(AVG_PAGE_DUR.getName()))
			return average(PAGE_DURATION_TOTAL, PAGES);
		if (name.equals(AVG_DUR.getName())) {
			Number average = average(DURATION_TOTAL, HITS);
			return average != null ? average : average(PAGE_DURATION_TOTAL, PAGES);
		}
		if (name.equals(MIN_DUR.getName()))
			return raw(MIN_PAGE_DUR);
		if (name.equals(MAX_DUR.getName()))
			return raw(MAX_PAGE_DUR);
		if (name.equals(HITS_SEC.getName()))
			return rate(count(HITS));
		if (name.equals(PAGES_PER_SEC.getName()))
			return rate(count(PAGES));
		if (name.equals(BANDWIDTH_OUT.getName()))
			return rate(count(BYTES_RECEIVED) * 8);
		return null;
	}

	private Number raw(MetricDefinition metric)
	{
		Number value = _values.get(metric);
		if (value == null) {
			for (Map.Entry<MetricDefinition, Number> entry : _values.entrySet()) {
				if (entry.getKey().getName().equals(metric.getName()))
					return entry.getValue();
			}
		}
		return value;
	}

	private long count(MetricDefinition metric)
	{
		Number value = raw(metric);
		return value == null ? 0 : value.longValue();
	}

	/**
	 * @return the pages completed, or for a set that counts no pages (a transaction) its hits
	 */
	private long completions()
	{
		return raw(PAGES) != null ? count(PAGES) : count(HITS);
	}

	/**
	 * @return the pages failed (once each, however many errors they had), or for a set that
	 *         counts no pages (a transaction) its errors
	 */
	private long failures()
	{
		return raw(PAGES) != null ? count(PAGES_FAILED) : count(ERRORS);
	}

	private Number average(MetricDefinition total, MetricDefinition count)
	{
		long number = count(count);
		if (raw(total) == null || number == 0)
			return null;
		return count(total) / number;
	}

	private Number rate(long amount)
	{
		return _period <= 0 ? null : amount * 1000.0 / _period;
	}

	private final MetricSetDefinition _definition;
	private final long _time;
	private final long _period;
	private final Map<MetricDefinition, Number> _values;
	private final Map<String, Object> _objects = new LinkedHashMap<String, Object>();
}
