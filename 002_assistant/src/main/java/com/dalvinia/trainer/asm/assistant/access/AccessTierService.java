package com.dalvinia.trainer.asm.assistant.access;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.privilege.PrivilegeSet;

import java.security.MessageDigest;

/**
 * Service for determining the user's current access tier.
 *
 * <p>Determines access tier from the LoadTest license first, then from the ePortal credentials
 * configured in Settings.
 *
 * <h3>Access Tiers:</h3>
 * <ul>
 *   <li><b>FREE_VERSION:</b> No LoadTest license - identified by ePortal account or anonymous</li>
 *   <li><b>LICENSED:</b> Valid LoadTest license - identified by license serial</li>
 * </ul>
 *
 * @see AccessTier
 */
public class AccessTierService
{
	private static AccessTierService instance;

	/**
	 * Access tier levels with associated capabilities.
	 */
	public enum AccessTier
	{
		/** No LoadTest license - AI access */
		FREE_VERSION(0, true),

		/** Valid LoadTest license - AI access */
		LICENSED(2, true);

		private final int level;
		private final boolean hasAiAccess;

		AccessTier(int level, boolean hasAiAccess)
		{
			this.level = level;
			this.hasAiAccess = hasAiAccess;
		}

		public int getLevel()
		{
			return level;
		}

		public boolean hasAiAccess()
		{
			return hasAiAccess;
		}

		/**
		 * Whether this tier has quota enforcement on AI usage.
		 * All current tiers have unlimited access.
		 */
		public boolean isQuotaLimited()
		{
			return false; // All current tiers are unlimited
		}
	}

	/**
	 * Result of access tier determination.
	 */
	public static class AccessResult
	{
		private final AccessTier tier;
		private final String userId;
		private final String displayName;

		public AccessResult(AccessTier tier, String userId, String displayName)
		{
			this.tier = tier;
			this.userId = userId;
			this.displayName = displayName;
		}

		public AccessTier getTier()
		{
			return tier;
		}

		public String getUserId()
		{
			return userId;
		}

		public String getDisplayName()
		{
			return displayName;
		}

		public boolean hasAiAccess()
		{
			return tier.hasAiAccess();
		}

		public boolean isQuotaLimited()
		{
			return tier.isQuotaLimited();
		}

		@Override
		public String toString()
		{
			return String.format("AccessResult[tier=%s, userId=%s, displayName=%s]",
			                    tier, userId, displayName);
		}
	}

	/**
	 * Protected rather than private so tests can subclass this and override the two lookup hooks,
	 * then install the subclass with setInstanceForTest.
	 */
	protected AccessTierService()
	{
		// Singleton
	}

	/**
	 * Gets the singleton instance.
	 *
	 * @return The AccessTierService instance
	 */
	public static synchronized AccessTierService getInstance()
	{
		if (instance == null)
		{
			instance = new AccessTierService();
		}
		return instance;
	}

	/**
	 * Sets a custom instance for testing.
	 *
	 * @param service The test instance to use
	 */
	public static synchronized void setInstanceForTest(AccessTierService service)
	{
		instance = service;
	}

	/**
	 * Resets the singleton instance.
	 * Use in @BeforeEach to ensure test isolation.
	 */
	public static synchronized void resetInstanceForTest()
	{
		instance = null;
	}

	/**
	 * Determines the current access tier.
	 *
	 * @return The access result containing tier, user ID, and display name
	 */
	public AccessResult getCurrentAccess()
	{
		// Always returns a non-null result. The license is tried first, then portal credentials,
		// then the anonymous fallback. A failure in either hook comes back as null and falls
		// through to the next step instead of throwing.
		Debug.log.out("[AccessTierService] Determining access tier...");

		// Check LoadTest privilege set first
		PrivilegeSet loadTestSet = getLicensePrivilegeSet();

		// If LoadTest license exists, grant LICENSED access
		if (loadTestSet != null)
		{
			String serial = loadTestSet.getSerial();
			Debug.log.out("[AccessTierService] Found license: " + serial + " -> LICENSED tier");
			return new AccessResult(AccessTier.LICENSED, serial, "Licensed User");
		}

		// No LoadTest license - check ePortal account for FREE access
		FixedIdentity portalCredentials = getPortalCredentials();
		if (portalCredentials != null && isValidPortalCredentials(portalCredentials))
		{
			String email = portalCredentials.getUsername();
			// The user ID carries only the hash. The plain email is kept as the display name and
			// is logged only in masked form.
			String hashedEmail = hashEmail(email);
			Debug.log.out("[AccessTierService] No license, portal account: " + maskEmail(email) + " -> FREE_VERSION");
			return new AccessResult(AccessTier.FREE_VERSION, hashedEmail, email);
		}

		// Anonymous - no portal account or LoadTest license
		Debug.log.out("[AccessTierService] No license, no portal account -> FREE_VERSION (anonymous)");
		// The literal "anonymous" is a non-empty user ID, so QuotaTracker handles it like any
		// other ID, not like a missing one.
		return new AccessResult(AccessTier.FREE_VERSION, "anonymous", null);
	}

	/**
	 * Convenience method to check if AI access is available.
	 *
	 * @return true if user has AI access (LICENSED or FREE_VERSION)
	 */
	public boolean hasAiAccess()
	{
		// Both tiers are built with hasAiAccess true, so this currently returns true whenever
		// getCurrentAccess completes.
		return getCurrentAccess().hasAiAccess();
	}

	/**
	 * Gets the current LoadTest license serial number, if available.
	 *
	 * @return The license serial, or null if no LoadTest license
	 */
	public String getLicenseSerial()
	{
		PrivilegeSet licSet = getLicensePrivilegeSet();
		return licSet != null ? licSet.getSerial() : null;
	}

	/**
	 * Gets the ePortal account email, if available.
	 *
	 * @return The email, or null if no ePortal credentials configured
	 */
	public String getPortalEmail()
	{
		FixedIdentity credentials = getPortalCredentials();
		if (credentials != null && isValidPortalCredentials(credentials))
		{
			return credentials.getUsername();
		}
		return null;
	}

	/**
	 * Gets the user ID for quota tracking.
	 *
	 * <p>Returns the LoadTest license serial for licensed users, the HASHED email for the ePortal account,
	 * or "anonymous" when neither is available.
	 *
	 * @return The serial number, hashed email (as unique user identifier), or "anonymous"
	 */
	public String getUserIdForQuota()
	{
		// Re-runs the full license and portal lookup on every call. Nothing is cached here, and
		// each call writes its own log lines.
		AccessResult access = getCurrentAccess();
		return access.getUserId();
	}

	/**
	 * Attempts to get the LoadTest privilege set.
	 * Protected for testability (can be overridden in tests).
	 *
	 * @return LoadTest PrivilegeSet or null if unavailable
	 */
	protected PrivilegeSet getLicensePrivilegeSet()
	{
		try
		{
			return PrivilegeManager.getInstance().getLoadTestPrivilegeSet();
		}
		catch (Exception e)
		{
			// Any failure is reported as "no license", which sends the caller down to the portal
			// or anonymous path.
			Debug.log.out("[AccessTierService] Error getting license: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Gets the configured ePortal credentials.
	 * Protected for testability (can be overridden in tests).
	 *
	 * @return Portal credentials or null if not configured
	 */
	protected FixedIdentity getPortalCredentials()
	{
		try
		{
			return SystemProperties.getInstance().getPortalCredentials();
		}
		catch (Exception e)
		{
			Debug.log.out("[AccessTierService] Error getting Portal credentials: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Validates that Portal credentials are properly configured.
	 *
	 * @param credentials The credentials to validate
	 * @return true if credentials are valid
	 */
	private boolean isValidPortalCredentials(FixedIdentity credentials)
	{
		// A username made only of whitespace counts as not configured.
		return credentials != null &&
		       credentials.getUsername() != null &&
		       !credentials.getUsername().trim().isEmpty();
	}

	/**
	 * Generates a consistent hash of an email address for use as a user identifier.
	 * Uses the first 12 hex characters of the SHA-256 hash.
	 *
	 * @param email The email to hash
	 * @return First 12 hex characters of the SHA-256 hash
	 */
	private String hashEmail(String email)
	{
		if (email == null)
		{
			return null;
		}

		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// Lower-casing and trimming first makes " User@Host " and "user@host" map to the same
			// ID.
			byte[] hashBytes = md.digest(email.toLowerCase().trim().getBytes("UTF-8"));

			StringBuilder sb = new StringBuilder();
			// SHA-256 yields 32 bytes and only the first 6 are used. %02x prints each byte as two
			// lowercase hex digits, a byte of -1 as "ff", so the result is exactly 12 characters.
			for (int i = 0; i < Math.min(6, hashBytes.length); i++) // 6 bytes = 12 hex chars
			{
				sb.append(String.format("%02x", hashBytes[i]));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			Debug.log.out("[AccessTierService] Error hashing email: " + e.getMessage());
			// Fallback: use first 12 chars of lower-cased email (matches hash length)
			return email.substring(0, Math.min(12, email.length())).toLowerCase();
		}
	}

	/**
	 * Masks an email for logging.
	 */
	private String maskEmail(String email)
	{
		if (email == null || email.isEmpty())
		{
			return "***";
		}
		int atIndex = email.indexOf('@');
		// Covers both a missing '@' and a leading '@'. "ab@host" gives "a***@host", and "abc"
		// gives "a***".
		if (atIndex <= 0)
		{
			return email.charAt(0) + "***";
		}
		return email.charAt(0) + "***" + email.substring(atIndex);
	}
}
