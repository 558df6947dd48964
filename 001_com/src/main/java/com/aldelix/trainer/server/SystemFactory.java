package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.aldelix.util.iSystemFactory;

import java.io.Serializable;

/** Class to get a specific version of the iSystem based on the operating system type.
 */
public class SystemFactory implements iSystemFactory, Serializable {

	public SystemFactory() { }

	/**
	 * Singleton factory.
	 * @return Returns the singleton instance of the system factory that will return a
	 * version of the current system based on the OS characteristics.
	 * 
	 */
	public synchronized static iSystemFactory getInstance() {
		// Synchronized, so concurrent first callers share one instance.
		if (_factory == null) {
            _factory = new SystemFactory();
		}

		return _factory;
	}


	/**
	 * Will create a version of the iSystem instance that is appropriate for the
	 * current OS.
	 * 
	 */
	@Override
	public synchronized iSystem getSystem() {
		// Built once per factory. A direct call to init replaces the current instance.
		if (_system == null)
			init();
		
		return _system;
	}

	/**
	 * Called by the factory to create the OS specific iSystem instance.
	 * 
	 */
	@Override
	public void init() {
		String strOS = System.getProperty("os.name");
		String strVer = System.getProperty("os.version");

		strOS = strOS.toLowerCase();
		strVer = strVer.toLowerCase();
		if (_debug_get_system)
			Debug.log.out("SystemFactory:init() System String is: " + strOS
					+ " " + strVer);

		if (strOS.indexOf("linux") > -1)
			_system = new LinuxSystem();
		else if (strOS.matches(".*\\baix\\b.*"))
			_system = new AIXSystem();
		else if (strOS.indexOf("mac os x") > -1)
			_system = new OSXSystem();
		else if (strOS.indexOf("windows") > -1) {
			try { 
				// _system is set before sys.init(). If native loading fails, it is replaced, so
				// tests can run on Windows without the native libraries.
				WindowsSystem sys = WindowsSystem.createWindowsSystem(strVer);
				_system = sys;
				sys.init();
			} catch (UnsatisfiedLinkError ule) {
				Debug.log.out("SystemFactory: Unable to load Windows native libraries, falling back to UnknownOSSystem for testing", ule);
				_system = new UnknownOSSystem();
			}
		} else if ((strOS.indexOf("solaris") > -1) || (strOS.indexOf("sun") > -1)) {
            // Only versions containing 5.7 or 5.8 get SolarisSystem. Every other name containing
            // "solaris" or "sun" gets Solaris9System.
            if ((strVer.indexOf("5.7") > -1) || (strVer.indexOf("5.8") > -1))
                _system = new SolarisSystem();
            else {
                Debug.log.out("Creating Solaris9System");
                _system = new Solaris9System();
            }
		} else
			_system = new UnknownOSSystem();

		// Name and version are stored lowercased.
		_system.setName(strOS);
		_system.setVersion(strVer);
	}


	private iSystem _system = null;

    private static SystemFactory _factory;
    
    // debug support
    public static boolean _debug_get_system = DebugProperties.getDebugState("SystemFactory.getSystem");
}
