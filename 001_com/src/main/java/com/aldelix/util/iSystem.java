package com.aldelix.util;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.process.ProcessKiller;

import java.io.IOException;

/**
 * The operating system the program runs on: which one it is, how busy it is,
 * and the few services the program needs from it.
 *
 * @see iSystemFactory#getSystem()
 */
public interface iSystem
{
	/**
	 * Sets the name of the operating system (the lower case os.name).
	 */
	void setName(String name);

	/**
	 * Sets the version of the operating system (the lower case os.version).
	 */
	void setVersion(String version);

	boolean isWindows();

	boolean isOSX();

	boolean isLinux();

	boolean isSolaris();

	/**
	 * @return the percentage (0-100) of CPU time spent busy since the previous call.
	 */
	int getLoad() throws IOException;

	/**
	 * @return the percentage (0-100) of time the busiest disk was busy since the previous call,
	 * or -1 if the system cannot tell.
	 */
	int getDiskUtilization() throws IOException;

	/**
	 * @return the percentage (0-100) of CPU time the hypervisor gave to other virtual
	 * machines since the previous call.
	 * @throws UnsupportedOperationException if the system cannot tell.
	 */
	int getStealPercent() throws IOException;

	/**
	 * Runs a command (an executable and its arguments, separated by spaces) and
	 * waits for it to finish.
	 *
	 * @return what the command wrote to its standard output.
	 */
	String executeAndRead(String command) throws IOException;

	/**
	 * @return the killer that asks processes of this system to end, or null if the
	 * system has none.
	 */
	ProcessKiller getProcessKiller();

	/**
	 * @param trusted true for the store of trusted root certificates
	 * @return the system's certificate store that browsers using the system settings trust,
	 * or null if the system has none the program can reach.
	 */
	SystemCertificateStore getRootCertificateStore(boolean trusted) throws IOException;

	/**
	 * @return the monitor of this machine's performance counters (CPU, memory, network)
	 * @throws PerformanceMonitorException if the system has none
	 */
	SystemPerformanceMonitor getLocalPerformanceMonitor() throws PerformanceMonitorException;
}
