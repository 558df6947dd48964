package com.dalvinia.privilege;

import com.aldelix.util.Debug;

/**
 * Settles, once the licenses have been announced, whether the program runs
 * licensed or in demo mode (as an unlicensed free user): a license that did
 * not pass its check leaves no privileges behind, so demo mode and a license
 * never hold at the same time.
 */
public class DemoConflictMonitor
{
	/**
	 * Reads the outcome of the license announcement and drops any privileges
	 * that conflict with it.
	 */
	public static void setup()
	{
		PrivilegeManager manager = PrivilegeManager.getInstance();
		LicenseValidationStatus status = manager.getValidationStatus();
		if (status.isError() && manager.getLoadTestPrivilegeSet() != null)
		{
			manager.licenseAnnouncementFailed(new IllegalStateException(status.getMessage()));
		}
		if (status.allowsDemoMode())
		{
			Debug.log.out("DemoConflictMonitor.setup() - " + status.getMessage() + ": running in demo mode");
		}
		else if (status.isError())
		{
			Debug.log.out("DemoConflictMonitor.setup() - " + status.getMessage());
		}
	}
}
