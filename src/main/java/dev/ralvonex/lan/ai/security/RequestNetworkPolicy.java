/*
 * Decides whether an incoming HTTP request may proceed by running four checks in a fixed order:
 * client network, transport security, Host header, then Origin header. The first check that fails
 * is returned as the Decision. The client address is normally the socket peer. When that peer is
 * inside the trusted proxy ranges, it is instead the rightmost untrusted X-Forwarded-For hop. Host
 * and origin lists come from the network configuration and are lowercased once, so later matching
 * ignores case.
 */
package dev.ralvonex.lan.ai.security;

import dev.ralvonex.lan.ai.config.LanAiNodeProperties;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;
import java.util.List;
import java.util.Locale;

public final class RequestNetworkPolicy {
    public enum Decision {
        ALLOWED, DENIED_NETWORK, DENIED_TLS, DENIED_HOST, DENIED_ORIGIN
    }

    private final CidrAllowlist clients;
    private final CidrAllowlist trustedProxies;
    private final List<String> allowedHosts;
    private final List<String> allowedOrigins;
    private final boolean allowLoopbackHttp;

    public RequestNetworkPolicy(LanAiNodeProperties.Network network) {
        this.clients = new CidrAllowlist(network.allowedClientCidrs());
        this.trustedProxies = new CidrAllowlist(network.trustedProxyCidrs());
        this.allowedHosts = lower(network.allowedHosts());
        this.allowedOrigins = lower(network.allowedOrigins());
        this.allowLoopbackHttp = network.allowLoopbackHttp();
    }

    public Decision evaluate(HttpServletRequest request) {
        InetAddress effective = effectiveClientAddress(request);
        if (effective == null) {
            return Decision.DENIED_NETWORK;
        }
        // An empty client allowlist denies every request rather than allowing all of them.
        if (clients.isEmpty() || !clients.contains(effective)) {
            return Decision.DENIED_NETWORK;
        }
        if (!secure(request, effective)) {
            return Decision.DENIED_TLS;
        }
        if (!hostAllowed(request.getHeader("Host"))) {
            return Decision.DENIED_HOST;
        }
        if (!originAllowed(request.getHeader("Origin"))) {
            return Decision.DENIED_ORIGIN;
        }
        return Decision.ALLOWED;
    }

    public InetAddress effectiveClientAddress(HttpServletRequest request) {
        InetAddress remote = CidrAllowlist.literalAddress(request.getRemoteAddr());
        if (remote == null) {
            return null;
        }
        if (!trustedProxies.contains(remote)) {
            return remote;
        }
        String forwarded = request.getHeader("X-Forwarded-For");
        if (forwarded == null || forwarded.isBlank()) {
            return remote;
        }
        String[] hops = forwarded.split(",");
        for (int index = hops.length - 1; index >= 0; index--) {
            InetAddress hop = CidrAllowlist.literalAddress(hops[index].strip());
            if (hop == null) {
                return null;
            }
            if (!trustedProxies.contains(hop)) {
                return hop;
            }
        }
        return remote;
    }

    private boolean secure(HttpServletRequest request, InetAddress effective) {
        if (request.isSecure()) {
            return true;
        }
        // X-Forwarded-Proto counts only when the direct socket peer is a trusted proxy. A client
        // that connects directly cannot claim https with this header.
        if (trustedProxies.contains(CidrAllowlist.literalAddress(request.getRemoteAddr()))
                && "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"))) {
            return true;
        }
        // Plain HTTP passes only when the flag is set and the effective client address is
        // loopback.
        return allowLoopbackHttp && effective.isLoopbackAddress();
    }

    private boolean hostAllowed(String hostHeader) {
        // A missing or blank Host header fails, and so does an empty allowlist.
        if (hostHeader == null || hostHeader.isBlank() || allowedHosts.isEmpty()) {
            return false;
        }
        String value = hostHeader.strip().toLowerCase(Locale.ROOT);
        String hostOnly = stripPort(value);
        // An entry passes on an exact match or on equal host parts after the port is removed.
        // Example: "Api.Lan:8443" becomes "api.lan:8443" with host "api.lan", which matches the
        // entry "api.lan" and also the entry "api.lan:443". A configured port therefore does not
        // limit the port in the header.
        return allowedHosts.stream().anyMatch(expected -> value.equals(expected) || hostOnly.equals(stripPort(expected)));
    }

    private boolean originAllowed(String originHeader) {
        if (originHeader == null || originHeader.isBlank()) {
            // A request with no Origin header passes. Any Origin that is present must equal a
            // configured entry exactly, scheme and port included.
            return true;
        }
        String value = originHeader.strip().toLowerCase(Locale.ROOT);
        return allowedOrigins.contains(value);
    }

    private static String stripPort(String host) {
        // A bracketed IPv6 literal keeps its brackets, so "[fe80::1]:8080" becomes "[fe80::1]".
        // Without brackets, everything from the first colon onward is cut.
        if (host.startsWith("[")) {
            int end = host.indexOf(']');
            return end < 0 ? host : host.substring(0, end + 1);
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }

    /**
     * A null list becomes empty, and blank entries are dropped before the rest are stripped and
     * lowercased.
     */
    private static List<String> lower(List<String> values) {
        return values == null ? List.of() : values.stream()
                .filter(value -> value != null && !value.isBlank())
                .map(value -> value.strip().toLowerCase(Locale.ROOT))
                .toList();
    }
}
