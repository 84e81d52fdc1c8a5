/*
 * Revokes or rotates a key and then closes its live sessions and cancels its jobs, so cutting off
 * a key takes effect at once. The store is changed first, before sessions are terminated and jobs
 * cancelled.
 */
package dev.ralvonex.lan.ai.security;

import dev.ralvonex.lan.ai.jobs.JobCoordinator;

public final class ClientRevocationService {
    private final ApiKeyStore keys;
    private final ClientSessionRegistry sessions;
    private final JobCoordinator jobs;

    public ClientRevocationService(
        ApiKeyStore keys,
        ClientSessionRegistry sessions,
        JobCoordinator jobs
    ) {
        this.keys = keys;
        this.sessions = sessions;
        this.jobs = jobs;
    }

    public record Revocation(String keyId, boolean revoked, int sessionsTerminated, int jobsCancelled) {}

    public Revocation revoke(String keyId) {
        // Sessions and jobs are cleared even when the key was already revoked.
        boolean revoked = keys.revoke(keyId);
        int terminated = sessions.terminate(keyId);
        int cancelled = jobs.cancelAll(keyId);
        return new Revocation(keyId, revoked, terminated, cancelled);
    }

    public ApiKeyStore.ProvisionedKey rotate(String keyId) {
        ApiKeyStore.ProvisionedKey replacement = keys.rotate(keyId);
        // The counts are discarded here; only the new key is returned.
        sessions.terminate(keyId);
        jobs.cancelAll(keyId);
        return replacement;
    }
}
