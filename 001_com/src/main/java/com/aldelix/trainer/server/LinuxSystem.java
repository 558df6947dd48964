package com.aldelix.trainer.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Linux: the CPU and disk figures are read from the kernel's counters in /proc.
 * Each figure covers the time since it was last asked for (since boot, the
 * first time).
 */
public class LinuxSystem extends UnknownOSSystem
{
	@Override
	public boolean isLinux()
	{
		return true;
	}

	@Override
	public synchronized int getLoad() throws IOException
	{
		long[] now = readCpuTimes();
		long[] before = _load_sample;
		_load_sample = now;
		long total = now[TOTAL] - before[TOTAL];
		if (total <= 0)
			return 0;
		long idle = now[IDLE] - before[IDLE];
		return percent(total - idle, total);
	}

	@Override
	public synchronized int getStealPercent() throws IOException
	{
		long[] now = readCpuTimes();
		long[] before = _steal_sample;
		_steal_sample = now;
		long total = now[TOTAL] - before[TOTAL];
		if (total <= 0)
			return 0;
		return percent(now[STEAL] - before[STEAL], total);
	}

	/**
	 * Compares the time each disk (a block device with a device behind it, so not
	 * a loop or RAM disk) spent doing I/O with the time that passed.
	 */
	@Override
	public synchronized int getDiskUtilization() throws IOException
	{
		long now = System.currentTimeMillis();
		Map<String, Long> busy = readDiskBusyTimes();
		if (busy.isEmpty())
			return -1;
		if (_disk_sample == null)
		{
			_disk_sample = new HashMap<String, Long>();
			_disk_sample_time = now - readUptime();
		}
		long elapsed = now - _disk_sample_time;
		int utilization = 0;
		for (Map.Entry<String, Long> disk : busy.entrySet())
		{
			Long before = _disk_sample.get(disk.getKey());
			long disk_busy = disk.getValue() - (before == null ? 0 : before);
			if (elapsed > 0)
				utilization = Math.max(utilization, Math.min(100, percent(disk_busy, elapsed)));
		}
		_disk_sample = busy;
		_disk_sample_time = now;
		return utilization;
	}

	/**
	 * Reads the first line of /proc/stat: the time all CPUs spent in user, nice,
	 * system, idle, iowait, irq, softirq and steal.
	 */
	private static long[] readCpuTimes() throws IOException
	{
		String line = Files.readAllLines(PROC_STAT).get(0);
		String[] fields = line.trim().split("\\s+");
		if (!fields[0].equals("cpu") || fields.length < 9)
			throw new IOException("LinuxSystem.readCpuTimes() - unexpected line in " + PROC_STAT + ": " + line);
		long[] times = new long[3];
		for (int i = 1; i <= 8; i++)
			times[TOTAL] += Long.parseLong(fields[i]);
		times[IDLE] = Long.parseLong(fields[4]) + Long.parseLong(fields[5]);
		times[STEAL] = Long.parseLong(fields[8]);
		return times;
	}

	/**
	 * Reads the milliseconds each disk spent doing I/O (the tenth statistic of
	 * /proc/diskstats) since boot.
	 */
	private static Map<String, Long> readDiskBusyTimes() throws IOException
	{
		Map<String, Long> busy = new HashMap<String, Long>();
		for (String line : Files.readAllLines(PROC_DISKSTATS))
		{
			String[] fields = line.trim().split("\\s+");
			if (fields.length < 13 || !new File(SYS_BLOCK, fields[2] + "/device").exists())
				continue;
			busy.put(fields[2], Long.parseLong(fields[12]));
		}
		return busy;
	}

	private static long readUptime() throws IOException
	{
		List<String> lines = Files.readAllLines(PROC_UPTIME);
		return (long) (Double.parseDouble(lines.get(0).trim().split("\\s+")[0]) * 1000);
	}

	private static int percent(long part, long whole)
	{
		return (int) Math.round(part * 100.0 / whole);
	}

	private static final Path PROC_STAT = Paths.get("/proc/stat");
	private static final Path PROC_DISKSTATS = Paths.get("/proc/diskstats");
	private static final Path PROC_UPTIME = Paths.get("/proc/uptime");
	private static final File SYS_BLOCK = new File("/sys/block");

	// indexes of the CPU times
	private static final int TOTAL = 0;
	private static final int IDLE = 1;
	private static final int STEAL = 2;

	private long[] _load_sample = new long[3];
	private long[] _steal_sample = new long[3];
	private Map<String, Long> _disk_sample;
	private long _disk_sample_time;
}
