package com.dalvinia.privilege;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.auth.FixedIdentity;

/**
 * Tells which account tier the user is on, and whether the AI Assistant may
 * be used: a valid license is the Pro tier; without one the user is on the
 * free tier, and may use the AI Assistant once signed in to a (free) ePortal
 * account.
 */
public class AccountTierService
{
	/**
	 * The account tiers.
	 */
	public enum AccountTier
	{
		/** No valid license: a free ePortal account, or none */
		FREE,

		/** A valid license */
		PRO
	}

	/**
	 * @return PRO with a valid license, else FREE
	 */
	public static AccountTier getCurrentTier()
	{
		return isLicensed() ? AccountTier.PRO : AccountTier.FREE;
	}

	/**
	 * @return true with a valid license or when signed in to an ePortal account
	 */
	public static boolean canUseAiAssistant()
	{
		return isLicensed() || isSignedIn();
	}

	private static boolean isLicensed()
	{
		return PrivilegeManager.getInstance().getLoadTestPrivilegeSet() != null;
	}

	private static boolean isSignedIn()
	{
		FixedIdentity account = SystemProperties.getInstance().getPortalCredentials();
		return account != null && account.getUsername() != null && !account.getUsername().trim().isEmpty();
	}
}
