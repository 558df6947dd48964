package com.dalvinia.trainer.asm.assistant.mcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Manages MCP protocol sessions.
 *
 * <p>Creates sessions on the initialize handshake, validates session IDs
 * on subsequent requests, and sweeps expired sessions on a timer.</p>
 *
 * @see McpSessionManager.McpSession
 */
public class McpSessionManager {

    /**
     * 1,800,000 ms is 30 minutes. It is measured from the last successful validation, not from
     * creation.
     */
    private static final long SESSION_TIMEOUT_MS = 1_800_000L; // 30 minutes
    /**
     * 300,000 ms is 5 minutes. The first sweep runs one interval after start. Expired sessions are
     * already rejected by validateSession, so the sweep only frees memory.
     */
    private static final long CLEANUP_INTERVAL_MS = 300_000L; // 5 minutes

    /**
     * Concurrent map because request threads and the cleanup timer thread use it at the same time.
     */
    private final ConcurrentHashMap<String, McpSession> sessions = new ConcurrentHashMap<>();

    private Timer cleanupTimer;

    /**
     * Creates a new session after a successful initialize handshake.
     *
     * @param clientInfo client information from the initialize request, may be null
     * @return the generated session ID (UUID v4)
     */
    public String createSession(JSONObject clientInfo) {

        // Random UUID per session. There is no duplicate check, and put would replace any existing
        // entry with the same id.
        String sessionId = UUID.randomUUID().toString();
        long now = System.currentTimeMillis();
        McpSession session = new McpSession(sessionId, clientInfo, now);
        sessions.put(sessionId, session);
        return sessionId;
    }

    /**
     * Validates a session ID and refreshes its last-activity timestamp.
     *
     * @param sessionId the session ID to validate
     * @return true if the session exists and has not expired
     */
    public boolean validateSession(String sessionId) {

        if (sessionId == null) {
            return false;
        }

        McpSession session = sessions.get(sessionId);
        if (session == null) {
            return false;
        }

        long now = System.currentTimeMillis();
        // Strictly greater, so a session idle for exactly 30 minutes is still valid. An expired
        // session is removed here, so it fails even before the sweep runs.
        if (now - session.lastActivityAt > SESSION_TIMEOUT_MS) {
            sessions.remove(sessionId);
            return false;
        }

        // Each successful validation extends the session by another full timeout.
        session.lastActivityAt = now;
        return true;
    }

    /**
     * Removes a session (used for DELETE).
     *
     * @param sessionId the session ID to remove
     * @return true if the session existed and was removed
     */
    public boolean removeSession(String sessionId) {

        if (sessionId == null) {
            return false;
        }
        // Unknown or already removed ids return false. The DELETE handler ignores the result.
        return sessions.remove(sessionId) != null;
    }

    /**
     * Gets a session by ID.
     *
     * @param sessionId the session ID
     * @return the session, or null if not found
     */
    public McpSession getSession(String sessionId) {

        if (sessionId == null) {
            return null;
        }
        return sessions.get(sessionId);
    }

    /**
     * Gets the number of active sessions.
     *
     * @return the active session count
     */
    public int getActiveSessionCount() {

        return sessions.size();
    }

    /**
     * Starts the background cleanup timer that sweeps expired sessions.
     */
    public synchronized void startCleanupTimer() {

        // Repeated calls are no-ops while a timer exists.
        if (cleanupTimer != null) {
            return;
        }
        // Daemon thread, so the timer never keeps the JVM alive.
        cleanupTimer = new Timer("McpSessionCleanup", true);
        cleanupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                sweepExpiredSessions();
            }
        }, CLEANUP_INTERVAL_MS, CLEANUP_INTERVAL_MS);
    }

    /**
     * Stops the cleanup timer.
     */
    public synchronized void stopCleanupTimer() {

        if (cleanupTimer != null) {
            // Clearing the field lets a later startCleanupTimer create a new timer, since a
            // cancelled Timer cannot be rescheduled.
            cleanupTimer.cancel();
            cleanupTimer = null;
        }
    }

    /**
     * Removes all sessions that have exceeded the timeout.
     */
    int sweepExpiredSessions() {

        // Uses the same expiry rule as validateSession. Returns the number of sessions removed.
        long now = System.currentTimeMillis();
        List<String> expired = new ArrayList<>();
        for (McpSession session : sessions.values()) {
            if (now - session.lastActivityAt > SESSION_TIMEOUT_MS) {
                expired.add(session.sessionId);
            }
        }
        for (String sessionId : expired) {
            sessions.remove(sessionId);
        }
        return expired.size();
    }

    /**
     * Holds state for a single MCP session.
     */
    public static class McpSession {

        public final String sessionId;
        public final JSONObject clientInfo;
        public String protocolVersion;
        public final long createdAt;
        /**
         * Volatile because request threads write it while the sweep thread reads it.
         */
        public volatile long lastActivityAt;

        McpSession(String sessionId, JSONObject clientInfo, long createdAt) {

            this.sessionId = sessionId;
            this.clientInfo = clientInfo;
            this.createdAt = createdAt;
            this.lastActivityAt = createdAt;
        }

        /**
         * Gets the session UUID v4.
         *
         * @return the session ID
         */
        public String getSessionId() {

            return sessionId;
        }

        /**
         * Gets client information from the initialize request.
         *
         * @return the client info JSON, or null if not provided
         */
        public JSONObject getClientInfo() {

            return clientInfo;
        }

        /**
         * Gets the negotiated protocol version.
         *
         * @return the protocol version string, or null if not set
         */
        public String getProtocolVersion() {

            return protocolVersion;
        }

        /**
         * Sets the negotiated protocol version.
         *
         * @param protocolVersion the protocol version string
         */
        public void setProtocolVersion(String protocolVersion) {

            this.protocolVersion = protocolVersion;
        }

        /**
         * Gets the session creation timestamp.
         *
         * @return epoch millis when the session was created
         */
        public long getCreatedAt() {

            return createdAt;
        }

        /**
         * Gets the last activity timestamp.
         *
         * @return epoch millis of the most recent activity
         */
        public long getLastActivityAt() {

            return lastActivityAt;
        }

    }

}
