package com.dalvinia.privilege;

import com.aldelix.util.Debug;

import java.util.ArrayList;
import java.util.List;

import jtools.license.ControllerLicenseMonitor;
import jtools.license.LicenseMonitor;

/**
 * Holds the privileges the licenses of this installation grant, as the
 * license library's {@link LicenseMonitor} reports them. Without a valid
 * license the load tester's privilege set is absent and the program runs as
 * an unlicensed free user.
 * <p/>
 * When a license that was held is disabled, a {@link LicenseDisabledEvent}
 * goes to the listener; events that occur before a listener is set are
 * postponed until it is.
 */
public class PrivilegeManager
{
	public static synchronized PrivilegeManager getInstance()
	{
		if (_instance == null)
			_instance = new PrivilegeManager();
		return _instance;
	}

	private PrivilegeManager()
	{
	}

	/**
	 * Checks the licenses with the monitor and keeps the privileges they grant.
	 * A license that was held and no longer passes the check is disabled.
	 */
	public synchronized void announce(LicenseMonitor monitor)
	{
		_monitor = monitor;
		String serial = monitor.checkLicense(LOAD_TEST_PRODUCT);
		if (serial == null)
		{
			_status = LicenseValidationStatus.NO_LICENSE;
			disableLoadTestLicense(null, new Exception("license check refused"));
		}
		else
		{
			_status = LicenseValidationStatus.VALID;
			_load_test_set = new PrivilegeSet(serial, null);
		}
		Debug.log.out("PrivilegeManager.announce() - " + _status.getMessage());
	}

	/**
	 * The licenses could not be checked: the privileges they granted can't be
	 * confirmed and are dropped.
	 */
	public synchronized void licenseAnnouncementFailed(Exception ex)
	{
		_status = LicenseValidationStatus.DISABLED;
		disableLoadTestLicense(ex.getMessage(), ex);
	}

	/**
	 * Returns the privileges of the load tester's license, checking the license
	 * with the controller's monitor if no check was announced yet.
	 *
	 * @return the privileges, or null if the load tester is not licensed
	 */
	public synchronized PrivilegeSet getLoadTestPrivilegeSet()
	{
		if (_monitor == null)
		{
			try
			{
				announce(ControllerLicenseMonitor.getInstance());
			}
			catch (RuntimeException ex)
			{
				Debug.log.out("PrivilegeManager.getLoadTestPrivilegeSet() - license check failed", ex);
				licenseAnnouncementFailed(ex);
			}
		}
		return _load_test_set;
	}

	/**
	 * @return the outcome of the last license check; NO_LICENSE before any check
	 */
	public synchronized LicenseValidationStatus getValidationStatus()
	{
		return _status;
	}

	/**
	 * Sets the listener told of disabled licenses, and tells it of those
	 * disabled before it was set.
	 */
	public synchronized void setLicenseDisabledListener(PostponedLicenseDisabledDispatcher listener)
	{
		_listener = listener;
		List<LicenseDisabledEvent> postponed = new ArrayList<>(_postponed);
		_postponed.clear();
		for (LicenseDisabledEvent event : postponed)
			listener.licenseDisabled(event);
	}

	private void disableLoadTestLicense(String message, Throwable stack_trace)
	{
		PrivilegeSet disabled = _load_test_set;
		_load_test_set = null;
		if (disabled == null)
			return;
		LicenseDisabledEvent event = new LicenseDisabledEvent(disabled, message, stack_trace);
		if (_listener == null)
			_postponed.add(event);
		else
			_listener.licenseDisabled(event);
	}

	/**
	 * Told of each disabled license; events that occur before it is set as the
	 * manager's listener are given to it when it is. This one logs them.
	 */
	public static class PostponedLicenseDisabledDispatcher
	{
		public void licenseDisabled(LicenseDisabledEvent evt)
		{
			Debug.log.out("PrivilegeManager.licenseDisabled() - license " + evt.getPrivilegeSet().getSerial() + " disabled"
				+ (evt.getMessage() == null ? "" : ": " + evt.getMessage()));
		}
	}

	/** The product name the load tester's license is checked under. */
	private static final String LOAD_TEST_PRODUCT = "LoadTest";

	private static PrivilegeManager _instance;

	private LicenseMonitor _monitor;
	private LicenseValidationStatus _status = LicenseValidationStatus.NO_LICENSE;
	private PrivilegeSet _load_test_set;
	private PostponedLicenseDisabledDispatcher _listener;
	private final List<LicenseDisabledEvent> _postponed = new ArrayList<>();
}
