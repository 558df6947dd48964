package com.aldelix.trainer.server;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.util.iSystem;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.process.ProcessKiller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * A system without specific support: it reports what Java itself can tell about
 * the operating system. The specific systems extend it with what their
 * operating system adds.
 */
public class UnknownOSSystem implements iSystem
{
	@Override
	public void setName(String name)
	{
		_name = name;
	}

	@Override
	public void setVersion(String version)
	{
		_version = version;
	}

	@Override
	public boolean isWindows()
	{
		return false;
	}

	@Override
	public boolean isOSX()
	{
		return false;
	}

	@Override
	public boolean isLinux()
	{
		return false;
	}

	@Override
	public boolean isSolaris()
	{
		return false;
	}

	/**
	 * Asks the VM for the recent CPU load of the whole system.
	 */
	@Override
	public int getLoad() throws IOException
	{
		java.lang.management.OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		double load = -1;
		if (os instanceof com.sun.management.OperatingSystemMXBean)
			load = ((com.sun.management.OperatingSystemMXBean) os).getCpuLoad();
		if (load < 0)
			throw new IOException("CPU load not available on " + this);
		return (int) Math.round(load * 100);
	}

	@Override
	public SystemPerformanceMonitor getLocalPerformanceMonitor() throws PerformanceMonitorException
	{
		return new SystemPerformanceMonitor(this);
	}

	@Override
	public int getDiskUtilization() throws IOException
	{
		return -1;
	}

	@Override
	public int getStealPercent() throws IOException
	{
		throw new UnsupportedOperationException("CPU steal time not available on " + this);
	}

	@Override
	public String executeAndRead(String command) throws IOException
	{
		List<String> arguments = new ArrayList<String>();
		for (StringTokenizer tokens = new StringTokenizer(command); tokens.hasMoreTokens(); )
			arguments.add(tokens.nextToken());
		Process process = new ProcessBuilder(arguments).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream in = process.getInputStream())
		{
			in.transferTo(output);
		}
		try
		{
			process.waitFor();
		}
		catch (InterruptedException e)
		{
			process.destroy();
			Thread.currentThread().interrupt();
			throw new IOException("interrupted while running: " + command, e);
		}
		return output.toString(Charset.defaultCharset());
	}

	@Override
	public ProcessKiller getProcessKiller()
	{
		return new ProcessKiller();
	}

	/**
	 * @return null: the system has no certificate store the program can reach
	 */
	@Override
	public SystemCertificateStore getRootCertificateStore(boolean trusted) throws IOException
	{
		return null;
	}

	@Override
	public String toString()
	{
		if (_name == null)
			return getClass().getSimpleName();
		return getClass().getSimpleName() + " (" + _name + " " + _version + ")";
	}

	private String _name;
	private String _version;
}
