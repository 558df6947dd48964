package com.aldelix.trainer.server;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * Estimates how much of the physical memory of this machine is in use, by every process: on
 * Linux from /proc/meminfo (what is not available to new processes, so the file cache counts
 * as free), elsewhere from the operating system's figures the JVM reports.
 */
public class OsMemoryEstimator
{
	public static OsMemoryEstimator getInstance()
	{
		return INSTANCE;
	}

	/**
	 * @return the percentage (0-100) of the machine's physical memory in use
	 */
	public int getHostMemoryUsage() throws IOException
	{
		long total;
		long available;
		if (Files.isReadable(MEMINFO))
		{
			List<String> meminfo = Files.readAllLines(MEMINFO);
			total = readMeminfo(meminfo, "MemTotal:");
			available = readMeminfo(meminfo, "MemAvailable:");
		}
		else
		{
			com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
			total = os.getTotalMemorySize();
			available = os.getFreeMemorySize();
		}
		if (total <= 0)
			throw new IOException("OsMemoryEstimator.getHostMemoryUsage() - the total memory is unknown");
		return (int) Math.round((total - available) * 100.0 / total);
	}

	private static long readMeminfo(List<String> meminfo, String name) throws IOException
	{
		for (String line : meminfo)
		{
			if (line.startsWith(name))
				return Long.parseLong(line.substring(name.length()).trim().split("\\s+")[0]);
		}
		throw new IOException("OsMemoryEstimator.readMeminfo() - " + name + " is missing in " + MEMINFO);
	}

	private static final Path MEMINFO = Paths.get("/proc/meminfo");
	private static final OsMemoryEstimator INSTANCE = new OsMemoryEstimator();
}
