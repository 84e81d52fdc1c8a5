/*
 * Tracks open sessions per key id, each with a closer callback, so every session of a key can be
 * shut down at once. Both map levels are concurrent maps; the inner map is created on the first
 * register for a key, and register and unregister change it inside the outer map's atomic compute.
 */
package dev.ralvonex.lan.ai.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClientSessionRegistry {
    private final Map<String, Map<String, Runnable>> sessionsByKey = new ConcurrentHashMap<>();

    public void register(String keyId, String sessionId, Runnable closer) {
        sessionsByKey.compute(keyId, (ignored, sessions) -> {
            Map<String, Runnable> open = sessions == null ? new ConcurrentHashMap<>() : sessions;
            open.put(sessionId, closer);
            return open;
        });
    }

    public void unregister(String keyId, String sessionId) {
        // Drops the key's inner map once its last session leaves, so activeSessions and terminate
        // see no entry.
        sessionsByKey.computeIfPresent(keyId, (ignored, sessions) -> {
            sessions.remove(sessionId);
            return sessions.isEmpty() ? null : sessions;
        });
    }

    public int activeSessions(String keyId) {
        Map<String, Runnable> sessions = sessionsByKey.get(keyId);
        return sessions == null ? 0 : sessions.size();
    }

    /** Closes every session registered for the key and returns how many there were. */
    public int terminate(String keyId) {
        // Removing the whole map first unregisters all of the key's sessions before any closer
        // runs.
        Map<String, Runnable> sessions = sessionsByKey.remove(keyId);
        if (sessions == null) return 0;
        // Every closer runs even if an earlier one throws; failures are not rethrown.
        sessions.values().forEach(closer -> {
            try {
                closer.run();
            } catch (RuntimeException ignored) {
                // A failed close does not change the result; the sessions are already
                // unregistered.
            }
        });
        return sessions.size();
    }
}
