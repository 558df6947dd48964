package com.dalvinia.analyzer;

import com.aldelix.util.Debug;

/**
 * Plain stand-in for the load tester's log of the features that faulted in an
 * earlier session, which are disabled when the load tester starts so that it
 * can run without them. The features it watches are not part of this program:
 * none has faulted and none is disabled.
 */
public class FeatureFaultLog
{
	/**
	 * Checks the log for features that faulted and disables them.
	 */
	public static void checkAndDisableFaults()
	{
		Debug.log.out("FeatureFaultLog.checkAndDisableFaults() - no feature faults logged");
	}
}
