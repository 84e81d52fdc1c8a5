/*
 * Holds the current request's principal for each thread, set and cleared by the authentication
 * filter. current returns null on a thread with no principal bound.
 */
package dev.ralvonex.lan.ai.security;

public final class PrincipalContext {
    private static final ThreadLocal<ClientPrincipal> CURRENT = new ThreadLocal<>();

    private PrincipalContext() {}

    public static void bind(ClientPrincipal principal) {
        CURRENT.set(principal);
    }

    public static ClientPrincipal current() {
        return CURRENT.get();
    }

    public static void clear() {
        CURRENT.remove();
    }
}
