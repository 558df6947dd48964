/*
 * Tracks whether Windows native libraries are loaded and runs MSInfo to produce system reports.
 * WindowsSystem reports loading through systemLibrariesLoaded, which sets the flag and may start a
 * background summary. winInit returns at once if the flag is set; otherwise it gets the system
 * from SystemFactory and throws UnsatisfiedLinkError for anything but a WindowsSystem.
 * SystemInfoGenerator looks up MSInfo in the registry and starts it writing to a temp file; finish
 * waits for it.
 */
package com.aldelix.win32;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.WindowsSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicBoolean;

public class WindowsServices {
	private static volatile boolean lib_loaded = false;
	private static final AtomicBoolean EMIT_SUMMARY;
	static {
		EMIT_SUMMARY = new AtomicBoolean(DebugProperties.getDebugState("WindowsServices.emitSystemSummary"));
	}
	
	public static void systemLibrariesLoaded(WindowsSystem system) {
		if (null == system) throw new NullPointerException();
		lib_loaded = true;
		// getAndSet lets only the first call start a summary, even when calls race.
		if (EMIT_SUMMARY.getAndSet(false))
			emitSystemSummary();
	}
	
	/** System initialization that must be performed after loading the Windows system
	 * libraries (and any other libraries). Should be called at the start of any methods using Windows native services.
	 */
	public static void winInit() {
		if (lib_loaded) return;
		// short-circuit ideal but not strictly necessary
		iSystem system  = SystemFactory.getInstance().getSystem();
		if (!(system instanceof WindowsSystem))
			throw new UnsatisfiedLinkError("Non windows system");
		// Only checked with assertions enabled: getting a WindowsSystem is expected to have called
		// systemLibrariesLoaded.
		assert lib_loaded : "WindowsSystem loaded without indicating system libraries loaded";
	}
	
	public static void emitSystemSummary() {
		final Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				final SystemInfoGenerator gen = new SystemInfoGenerator(true, "+ComponentsNetAdapter+InternetSettings-IEFileVersions");
				gen.finish();
				final File rpt_out = gen.getFile();
				// getFile is null when the MSInfo lookup, temp file creation or launch failed.
				if (null == rpt_out) return;
				Debug.log.importTextFile(rpt_out);
				rpt_out.delete();
			}
		}, "Windows System Summary Creator");
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Writes a full report with all categories in .nfo form; call finish before reading the file.
	 */
	public static SystemInfoGenerator startFullInfoGenerator() { return new SystemInfoGenerator(false, null); }
	
	public static class SystemInfoGenerator {
		private File _generated;
		private Process _msinfo_proc;
		
		/**
		 * Each failure path logs and returns with the process unset, so finish then does nothing.
		 */
		SystemInfoGenerator(boolean text, String categories) {
			_generated = null;
			_msinfo_proc = null;
			final List<String> commands = new ArrayList<String>(4);
			try {
				// access mask 1: query values only
				final RegistryKey key = RegistryRoot.HKEY_LOCAL_MACHINE
						.openSubKey("SOFTWARE\\Microsoft\\Shared Tools\\MSInfo", 1);
				try {
					// The MSInfo executable path comes first in the command; a missing value is
					// taken to mean MSInfo is not installed.
					commands.add(key.resolveStringValue("Path"));
				} finally {
					key.close();
				}
			} catch (IOException ex) {
				Debug.log.out("Unable to lookup installed location of MSInfo", ex);
				return;
			} catch (NoSuchElementException nsee) {
				Debug.log.out("System Configuration ommitted; MSInfo not installed");
				return;				
			}
			try {
				String extension = ".nfo";
				if (text) extension = ".txt";
				_generated = File.createTempFile("wpt", extension);
			} catch (IOException e) {
				Debug.log.out("Could not create temporary file holder for MSInfo");
				return; 
			} 
			_generated.deleteOnExit();
			if (text)
				commands.add("/report");
			else
				commands.add("/nfo");
			try {
				commands.add(_generated.getCanonicalPath());
				if (null != categories) {
					commands.add("/categories");
					commands.add(categories);
				}
				// Error output is merged into standard output; neither is read here.
				_msinfo_proc = new ProcessBuilder(commands).redirectErrorStream(true).start();
			} catch (Exception e) {
				Debug.log.out("Error launching MSInfo.", e);
				_generated.delete();
				_generated = null;
			}
		}
		
		public File getFile() { return _generated; }
		/**
		 * The reference is kept, so getFile still returns the path after deletion.
		 */
		public void deleteFile() { if (null != _generated) _generated.delete(); }
		
		
		public void finish() {
			if (null == _msinfo_proc) return;
			try {
				// Blocks the calling thread until MSInfo exits; a nonzero code or an interrupt
				// deletes the report.
				int rc = _msinfo_proc.waitFor();
				if (rc != 0) {
					Debug.log.out("Error while running MSInfo. Exit code=" + rc);
					deleteFile();
				}
			} catch (InterruptedException ie) {
				Debug.log.out("Interrupted while waiting for MSInfo", ie);
				deleteFile();
			}

		}
	}
	
}
