package com.aldelix.trainer.server;

import com.aldelix.net.ssl.SystemCertificateStore;
import com.aldelix.util.Debug;
import com.dalvinia.process.ProcessKiller;
import com.dalvinia.process.WindowsProcess;
import com.dalvinia.windows.ras.RasSupport;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Windows (2000, and the base of the later versions). Starting processes,
 * looking up the current one and closing processes gracefully go through the
 * Windows native libraries, which this build does not hold: {@link #init()}
 * reports so with an UnsatisfiedLinkError and the other native services throw it.
 */
public class WindowsSystem extends UnknownOSSystem
{
	/**
	 * @param version the Windows NT version (os.version), e.g. "5.1" or "10.0".
	 * @return the system for that version of Windows.
	 */
	public static WindowsSystem createWindowsSystem(String version)
	{
		String[] numbers = version.trim().split("\\.");
		int major;
		int minor;
		try
		{
			major = Integer.parseInt(numbers[0]);
			minor = numbers.length > 1 ? Integer.parseInt(numbers[1]) : 0;
		}
		catch (NumberFormatException e)
		{
			Debug.log.out("WindowsSystem.createWindowsSystem() - unknown version " + version + ", assuming Vista or later");
			return new VistaSystem();
		}
		if (major >= 6)
			return new VistaSystem();
		if (major == 5 && minor >= 1)
			return new XPSystem();
		return new WindowsSystem();
	}

	/**
	 * Loads the Windows native libraries.
	 */
	public void init()
	{
		throw notLoaded();
	}

	@Override
	public boolean isWindows()
	{
		return true;
	}

	/**
	 * @return the process of this VM.
	 */
	public WindowsProcess getCurrentProcess() throws IOException
	{
		throw notLoaded();
	}

	/**
	 * Starts a process through CreateProcess.
	 *
	 * @param environment the environment of the new process, or null for this one's.
	 * @param directory the working directory of the new process, or null for this one's.
	 * @param title the title of the new process's console window, or null for the default.
	 * @return the new process, a {@link WindowsProcess}.
	 */
	public Process createProcess(File executable, List<String> arguments, boolean inherit_handles, int creation_flags,
			Map<String, String> environment, File directory, String title) throws IOException
	{
		throw notLoaded();
	}

	/**
	 * @return the killer that closes the windows of a process, so it can end gracefully.
	 */
	@Override
	public ProcessKiller getProcessKiller()
	{
		throw notLoaded();
	}

	/**
	 * @return the system's remote access service (dial-up connections).
	 */
	public RasSupport getRasSupport()
	{
		return new RasSupport();
	}

	/**
	 * @return the Windows certificate store ("ROOT" when trusted), through CryptoAPI.
	 */
	@Override
	public SystemCertificateStore getRootCertificateStore(boolean trusted) throws IOException
	{
		throw notLoaded();
	}

	private UnsatisfiedLinkError notLoaded()
	{
		return new UnsatisfiedLinkError("The Windows native libraries are not part of this build (" + this + ")");
	}

	/**
	 * @return the TCP settings of the connections, read through the Windows natives
	 */
	public WindowsNetworkingSupport getAdvancedNetworkingSupport()
	{
		return new WindowsNetworkingSupport();
	}
}
