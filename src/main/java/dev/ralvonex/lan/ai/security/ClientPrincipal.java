/*
 * Immutable identity of an authenticated API key: key id, organization, client, and the tools it
 * may call. The three ids must be non-blank, and the tool set is copied so later changes to the
 * caller's set do not reach it.
 */
package dev.ralvonex.lan.ai.security;

import java.util.Set;

public record ClientPrincipal(
    String keyId,
    String organizationId,
    String clientId,
    Set<String> allowedTools
) {
    public ClientPrincipal {
        if (keyId == null || keyId.isBlank()) throw new IllegalArgumentException("keyId");
        if (organizationId == null || organizationId.isBlank()) {
            throw new IllegalArgumentException("organizationId");
        }
        if (clientId == null || clientId.isBlank()) throw new IllegalArgumentException("clientId");
        // A null tool set becomes empty, so mayUseTool then always returns false.
        allowedTools = allowedTools == null ? Set.of() : Set.copyOf(allowedTools);
    }

    public boolean mayUseTool(String toolName) {
        return allowedTools.contains(toolName);
    }
}
