package com.dalvinia.monitoring;

import com.aldelix.trainer.server.OsMemoryEstimator;
import com.aldelix.util.iSystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the performance counters of this machine: its CPU load (from its {@link iSystem}), the
 * share of its memory in use and, on Linux, the bytes its network interfaces (but the loopback)
 * moved, from /proc/net/dev. The network rates cover the time since the monitor last read them,
 * so each reader has a monitor of its own ({@link #replicate()}).
 */
public class SystemPerformanceMonitor
{
	/**
	 * @param system the machine's system, whose load is the CPU counter
	 */
	public SystemPerformanceMonitor(iSystem system)
	{
		_system = system;
	}

	/**
	 * @return a monitor of the same machine with the same counters, reading its rates on its own
	 */
	public SystemPerformanceMonitor replicate() throws PerformanceMonitorException
	{
		SystemPerformanceMonitor monitor = new SystemPerformanceMonitor(_system);
		monitor.setActiveCounters(_counters, true);
		return monitor;
	}

	/**
	 * @param counters the counters to read
	 * @param exclusive true to read only those, false to read them with the CPU and memory counters
	 * @throws PerformanceMonitorException if the machine has no such counter
	 */
	public synchronized void setActiveCounters(List<CounterDescriptor> counters, boolean exclusive) throws PerformanceMonitorException
	{
		List<CounterDescriptor> active = new ArrayList<CounterDescriptor>();
		if (!exclusive)
			active.addAll(Arrays.asList(PredefinedCounterDescriptor.CPU_PERCENT, PredefinedCounterDescriptor.MEMORY_PERCENT));
		for (CounterDescriptor counter : counters)
		{
			if (!(counter instanceof PredefinedCounterDescriptor))
				throw new PerformanceMonitorException("SystemPerformanceMonitor.setActiveCounters() - unknown counter " + counter.getName());
			if (!active.contains(counter))
				active.add(counter);
		}
		_counters = active;
	}

	/**
	 * Reads the active counters; one that cannot be read now is left out.
	 *
	 * @return the value of each counter read
	 */
	public synchronized Map<CounterDescriptor, Number> readCounters()
	{
		Map<CounterDescriptor, Number> values = new LinkedHashMap<CounterDescriptor, Number>();
		long now = System.currentTimeMillis();
		long[] network = null;
		for (CounterDescriptor counter : _counters)
		{
			try
			{
				if (counter == PredefinedCounterDescriptor.CURRENT_TIME)
					values.put(counter, now);
				else if (counter == PredefinedCounterDescriptor.CPU_PERCENT)
					values.put(counter, _system.getLoad());
				else if (counter == PredefinedCounterDescriptor.MEMORY_PERCENT)
					values.put(counter, OsMemoryEstimator.getInstance().getHostMemoryUsage());
				else
				{
					if (network == null)
						network = readNetworkBytes();
					if (network != null && _last_network != null && now > _last_network_time)
					{
						int index = counter == PredefinedCounterDescriptor.NET_BYTES_RX_PERSEC ? 0 : 1;
						values.put(counter, Math.max(0, (network[index] - _last_network[index]) * 1000 / (now - _last_network_time)));
					}
				}
			}
			catch (IOException e)
			{
				// not readable now: left out of this reading
			}
		}
		if (network != null)
		{
			_last_network = network;
			_last_network_time = now;
		}
		return values;
	}

	/**
	 * @return the bytes received and sent by the interfaces but the loopback since boot, or null
	 *         if the machine does not tell
	 */
	private static long[] readNetworkBytes() throws IOException
	{
		if (!Files.isReadable(NET_DEV))
			return null;
		long[] bytes = new long[2];
		for (String line : Files.readAllLines(NET_DEV))
		{
			int colon = line.indexOf(':');
			if (colon < 0 || line.substring(0, colon).trim().equals("lo"))
				continue;
			String[] fields = line.substring(colon + 1).trim().split("\\s+");
			bytes[0] += Long.parseLong(fields[0]);
			bytes[1] += Long.parseLong(fields[8]);
		}
		return bytes;
	}

	private static final Path NET_DEV = Paths.get("/proc/net/dev");

	private final iSystem _system;
	private List<CounterDescriptor> _counters = new ArrayList<CounterDescriptor>();
	private long[] _last_network;
	private long _last_network_time;
}
