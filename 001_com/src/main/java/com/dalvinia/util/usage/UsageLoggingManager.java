package com.dalvinia.util.usage;

import com.aldelix.util.Debug;

import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Keeps the usage log of the running session, and the identifier of this
 * installation (its IID), a UUID kept in the user's preferences.
 */
public class UsageLoggingManager
{
	public static synchronized UsageLoggingManager getInstance()
	{
		if (_instance == null)
			_instance = new UsageLoggingManager();
		return _instance;
	}

	/**
	 * @return the log of this session, started on the first call.
	 */
	public synchronized SessionLog getSessionLog()
	{
		if (_session_log == null)
			_session_log = new SessionLog(getIID(), System.currentTimeMillis());
		return _session_log;
	}

	/**
	 * @return the identifier of this installation, made on the first call ever.
	 */
	public synchronized String getIID()
	{
		String iid = _preferences.get(IID_KEY, null);
		return iid != null ? iid : resetIID();
	}

	/**
	 * Replaces the identifier of this installation with a new one.
	 * @return the new identifier.
	 */
	public synchronized String resetIID()
	{
		String iid = UUID.randomUUID().toString();
		_preferences.put(IID_KEY, iid);
		try
		{
			_preferences.flush();
		}
		catch (BackingStoreException e)
		{
			Debug.log.out("UsageLoggingManager.resetIID() - unable to store the installation id", e);
		}
		return iid;
	}

	private UsageLoggingManager()
	{
	}

	private static final String IID_KEY = "iid";
	private static UsageLoggingManager _instance;

	private final Preferences _preferences = Preferences.userNodeForPackage(UsageLoggingManager.class);
	private SessionLog _session_log;
}
