package com.dalvinia.trainer.asm.assistant.access;

import com.aldelix.util.Debug;
import com.webperformance.portal.common.database.AIUsageQuotaInfo;
import com.webperformance.portal.common.database.PortalServiceDatabase;
import com.dalvinia.plugin.wpicore.portal.PortalClientFactory;

import java.util.concurrent.CompletableFuture;

/**
 * Tracks AI Assistant usage against quotas.
 * <p>
 * This class provides access to quota information from the ePortal system.
 * </p>
 *
 * <h3>Quota System:</h3>
 * <ul>
 *   <li><b>Authoritative:</b> ePortal database is the source of truth</li>
 *   <li><b>Cached:</b> Quota is refreshed from Portal when the cache expires or the user changes</li>
 * </ul>
 *
 * @see AccessTierService
 */
public class QuotaTracker
{
	/**
	 * Lives for the whole process with no test hook. Only invalidateCache clears its state.
	 */
	private static QuotaTracker instance;

	/** Default free tier monthly quota limit (used when Portal API is unavailable) */
	public static final int FREE_TIER_MONTHLY_LIMIT = 10;

	/** Cache expiry in seconds */
	private static final long CACHE_EXPIRY_SECONDS = 300; // 5 minutes

	/** Cached quota info for performance */
	private volatile QuotaState cachedState;

	/** Cache timestamp */
	private volatile long cacheTimestamp;

	/** Cached user ID to detect user change */
	private volatile String cachedUserId;

	/**
	 * Quota state for a user.
	 */
	public static class QuotaState
	{
		private final int used;
		private final int limit;
		private final String periodStart;
		private final String periodEnd;
		private final boolean unlimited;

		public QuotaState(int used, int limit, String periodStart, String periodEnd, boolean unlimited)
		{
			this.used = used;
			this.limit = limit;
			this.periodStart = periodStart;
			this.periodEnd = periodEnd;
			this.unlimited = unlimited;
		}

		public static QuotaState unlimited()
		{
			// A limit of -1 marks unlimited. Callers should check isUnlimited rather than read the
			// limit as a count.
			return new QuotaState(0, -1, null, null, true);
		}

		public static QuotaState defaultFreeTier()
		{
			return new QuotaState(0, FREE_TIER_MONTHLY_LIMIT, null, null, false);
		}

		public static QuotaState fromQuotaInfo(AIUsageQuotaInfo info)
		{
			// A missing record is treated as a fresh free-tier user: 0 used out of 10.
			if (info == null)
			{
				return defaultFreeTier();
			}
			if (info.isUnlimited())
			{
				return unlimited();
			}
			return new QuotaState(
				info.getUsed(),
				info.getLimit(),
				String.valueOf(info.getPeriodStart()),
				String.valueOf(info.getPeriodEnd()),
				false
			);
		}

		public int getUsed()
		{
			return used;
		}

		public int getLimit()
		{
			return limit;
		}

		/**
		 * Gets remaining interactions.
		 *
		 * @return The remaining count, or -1 if unlimited
		 */
		public int getRemaining()
		{
			if (unlimited)
			{
				return -1;
			}
			// Clamped so overuse never goes negative: limit 10 with 12 used gives 0, not -2. Only
			// unlimited states return -1.
			return Math.max(0, limit - used);
		}

		public String getPeriodStart()
		{
			return periodStart;
		}

		public String getPeriodEnd()
		{
			return periodEnd;
		}

		public boolean isUnlimited()
		{
			return unlimited;
		}

		/**
		 * Checks if quota is exceeded.
		 *
		 * @return true if at or over limit (and not unlimited)
		 */
		public boolean isQuotaExceeded()
		{
			// Reaching the limit already counts as exceeded, so 10 used of a limit of 10 is true.
			return !unlimited && used >= limit;
		}

		@Override
		public String toString()
		{
			if (unlimited)
			{
				return "QuotaState[unlimited]";
			}
			return String.format("QuotaState[used=%d, limit=%d, remaining=%d]",
				used, limit, getRemaining());
		}
	}

	private QuotaTracker()
	{
		// Singleton - no auxiliary dependencies
	}

	/**
	 * Gets the singleton instance.
	 *
	 * @return The QuotaTracker instance
	 */
	public static synchronized QuotaTracker getInstance()
	{
		if (instance == null)
		{
			instance = new QuotaTracker();
		}
		return instance;
	}

	/**
	 * Gets the remaining AI interactions for a user.
	 *
	 * @param userId The user identifier
	 * @return Remaining interactions, or -1 if unlimited
	 */
	public int getRemainingInteractions(String userId)
	{
		// Answers with the default limit without contacting the portal, so a blank ID never causes
		// a request.
		if (userId == null || userId.isEmpty())
		{
			// Anonymous users get default free tier limit
			return FREE_TIER_MONTHLY_LIMIT;
		}

		QuotaState state = getQuotaState(userId);
		return state.getRemaining();
	}

	/**
	 * Checks if the quota is exceeded for a user.
	 *
	 * @param userId The user identifier
	 * @return true if quota is exceeded, false otherwise
	 */
	public boolean isQuotaExceeded(String userId)
	{
		// A null ID is never reported as exceeded. An empty ID gets the default free-tier state,
		// which has 0 used and is also not exceeded.
		if (userId == null)
		{
			return false;
		}

		QuotaState state = getQuotaState(userId);
		return state.isQuotaExceeded();
	}

	/**
	 * Gets the full quota state for a user.
	 *
	 * @param userId The user identifier
	 * @return QuotaState with current usage information
	 */
	public QuotaState getQuotaState(String userId)
	{
		if (userId == null || userId.isEmpty())
		{
			return QuotaState.defaultFreeTier();
		}

		// Check cache first
		if (cachedState != null && !isCacheExpired() && userId.equals(cachedUserId))
		{
			// A hit needs all three: a cached state, an unexpired timestamp and the same user ID.
			// Switching users always forces a fetch.
			return cachedState;
		}

		// Fetch from Portal API
		try
		{
			QuotaState state = fetchQuotaFromPortal(userId);
			cacheState(userId, state);
			return state;
		}
		catch (Exception e)
		{
			Debug.log.out("[QuotaTracker] Error fetching quota from Portal: " + e.getMessage());
			// Return cached state if available, otherwise default
			if (cachedState != null && userId.equals(cachedUserId))
			{
				// On a failed fetch, a cached state for the same user is returned even if it has
				// expired, so the last known counts survive a portal outage.
				return cachedState;
			}
			return QuotaState.defaultFreeTier();
		}
	}

	/**
	 * Records an AI interaction and returns the remaining quota.
	 * This should only be called after a successful AI interaction.
	 * <p>
	 * This method makes a synchronous Portal API call. For async usage,
	 * use {@link #recordInteractionAsync(String)}.
	 * </p>
	 *
	 * @param userId The user identifier
	 * @return Remaining interactions after recording, or -1 if unknown or unlimited
	 */
	public int recordInteraction(String userId)
	{
		if (userId == null || userId.isEmpty())
		{
			return -1; // Unlimited for anonymous (shouldn't happen)
		}

		try
		{
			// The portal's count is returned as it comes. The cached state is bumped separately so
			// that reads within the cache window include this interaction without a refetch.
			int remaining = recordInteractionWithPortal(userId);
			// Count the interaction in the cached usage
			if (cachedState != null && !cachedState.isUnlimited() && userId.equals(cachedUserId))
			{
				cachedState = new QuotaState(
					cachedState.getUsed() + 1,
					cachedState.getLimit(),
					cachedState.getPeriodStart(),
					cachedState.getPeriodEnd(),
					false
				);
			}
			return remaining;
		}
		catch (Exception e)
		{
			Debug.log.out("[QuotaTracker] Error recording interaction: " + e.getMessage());
			// Update cache optimistically
			if (cachedState != null && !cachedState.isUnlimited() && userId.equals(cachedUserId))
			{
				cachedState = new QuotaState(
					cachedState.getUsed() + 1,
					cachedState.getLimit(),
					cachedState.getPeriodStart(),
					cachedState.getPeriodEnd(),
					false
				);
			}
			// Returns the locally bumped remaining count, or -1 when nothing is cached.
			return cachedState != null ? cachedState.getRemaining() : -1;
		}
	}

	/**
	 * Records an AI interaction asynchronously.
	 * Returns a CompletableFuture that completes with the remaining quota.
	 *
	 * @param userId The user identifier
	 * @return CompletableFuture with remaining quota
	 */
	public CompletableFuture<Integer> recordInteractionAsync(String userId)
	{
		// Runs on the common ForkJoinPool. recordInteraction catches exceptions from the portal
		// call, so the future completes with a count rather than exceptionally.
		return CompletableFuture.supplyAsync(() -> recordInteraction(userId));
	}

	/**
	 * Invalidates the quota cache, forcing a fresh fetch on next query.
	 */
	public void invalidateCache()
	{
		cachedState = null;
		// A timestamp of 0 also makes isCacheExpired true, so the cache stays unused until the
		// next successful fetch.
		cacheTimestamp = 0;
		cachedUserId = null;
	}

	/**
	 * Fetches quota info from the Portal API.
	 */
	private QuotaState fetchQuotaFromPortal(String hashedEmail) throws Exception
	{
		Debug.log.out("[QuotaTracker] Fetching quota from Portal for user: " + hashedEmail);

		PortalServiceDatabase client = PortalClientFactory.createUnauthenticatedConnection();
		AIUsageQuotaInfo quotaInfo = client.getAIUsageQuotaByHash(hashedEmail);

		if (quotaInfo == null)
		{
			Debug.log.out("[QuotaTracker] No quota info returned - user may not exist");
			return QuotaState.defaultFreeTier();
		}

		Debug.log.out("[QuotaTracker] Quota fetched: " + quotaInfo);
		return QuotaState.fromQuotaInfo(quotaInfo);
	}

	/**
	 * Records an interaction via Portal API.
	 */
	private int recordInteractionWithPortal(String hashedEmail) throws Exception
	{
		Debug.log.out("[QuotaTracker] Recording interaction via Portal for user: " + hashedEmail);

		PortalServiceDatabase client = PortalClientFactory.createUnauthenticatedConnection();
		Integer remaining = client.recordAIInteractionByHash(hashedEmail);

		if (remaining == null)
		{
			Debug.log.out("[QuotaTracker] Portal returned null - treating as error");
			// Throwing sends recordInteraction into its fallback path, which bumps the cached
			// count locally.
			throw new RuntimeException("Portal API returned null");
		}
		else if (remaining == -2)
		{
			// User not found - return default free tier quota
			Debug.log.out("[QuotaTracker] User not found in Portal");
			// The caller gets the full default limit of 10 and cannot tell it apart from a real
			// remaining count of 10.
			return FREE_TIER_MONTHLY_LIMIT;
		}

		Debug.log.out("[QuotaTracker] Interaction recorded, remaining: " + remaining);
		return remaining;
	}

	/**
	 * Caches the quota state.
	 */
	private void cacheState(String userId, QuotaState state)
	{
		this.cachedState = state;
		this.cacheTimestamp = System.currentTimeMillis();
		this.cachedUserId = userId;
	}

	/**
	 * Checks if the cache has expired.
	 */
	private boolean isCacheExpired()
	{
		long elapsedMs = System.currentTimeMillis() - cacheTimestamp;
		// 300 s is 300000 ms. The comparison is strict, so a state exactly 300000 ms old is still
		// served.
		return elapsedMs > (CACHE_EXPIRY_SECONDS * 1000);
	}
}
