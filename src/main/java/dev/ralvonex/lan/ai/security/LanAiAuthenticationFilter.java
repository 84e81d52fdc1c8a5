/*
 * Servlet filter that gates the MCP endpoints: network policy first, then a bearer API key.
 * Requests to other paths, and non-HTTP requests, pass through untouched. A denied request gets a
 * JSON error and the chain stops. An accepted one runs the rest of the chain with the principal
 * stored as a request attribute and in PrincipalContext.
 */
package dev.ralvonex.lan.ai.security;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * Highest precedence puts this filter ahead of other ordered filters, so its checks run before
 * later filters see a guarded request.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public final class LanAiAuthenticationFilter implements Filter {
    private final ApiKeyStore keys;
    private final RequestNetworkPolicy network;

    public LanAiAuthenticationFilter(ApiKeyStore keys, RequestNetworkPolicy network) {
        this.keys = keys;
        this.network = network;
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
        throws IOException, ServletException {
        if (!(request instanceof HttpServletRequest http)
            || !(response instanceof HttpServletResponse reply)) {
            chain.doFilter(request, response);
            return;
        }
        // The servlet path and path info are the decoded, normalised path the container routed
        // by, without the context path or path parameters.
        if (!guarded(http.getServletPath() + Objects.toString(http.getPathInfo(), ""))) {
            chain.doFilter(request, response);
            return;
        }

        // Every network denial is a 403 with its own code, and the key is never looked at for a
        // denied request.
        switch (network.evaluate(http)) {
            case DENIED_NETWORK -> reject(reply, HttpStatus.FORBIDDEN.value(), "NETWORK_DENIED");
            case DENIED_TLS -> reject(reply, HttpStatus.FORBIDDEN.value(), "TLS_REQUIRED");
            case DENIED_HOST -> reject(reply, HttpStatus.FORBIDDEN.value(), "HOST_DENIED");
            case DENIED_ORIGIN -> reject(reply, HttpStatus.FORBIDDEN.value(), "ORIGIN_DENIED");
            case ALLOWED -> authenticate(http, reply, chain);
        }
    }

    private void authenticate(
        HttpServletRequest request,
        HttpServletResponse response,
        FilterChain chain
    ) throws IOException, ServletException {
        String header = request.getHeader(HttpHeaders.AUTHORIZATION);
        Optional<String> token = bearer(header);
        // A missing header, a wrong scheme or an unknown key all end in the same 401.
        Optional<ClientPrincipal> principal = token.flatMap(keys::authenticate);
        if (principal.isEmpty()) {
            reject(response, HttpStatus.UNAUTHORIZED.value(), "UNAUTHORIZED");
            return;
        }

        ClientPrincipal selected = principal.get();
        request.setAttribute(ClientPrincipal.class.getName(), selected);
        // The thread-local binding is always cleared in finally, so a pooled thread does not keep
        // the principal into its next request.
        PrincipalContext.bind(selected);
        try {
            chain.doFilter(request, response);
        } finally {
            PrincipalContext.clear();
        }
    }

    private static Optional<String> bearer(String header) {
        if (header == null) return Optional.empty();
        String value = header.strip();
        // The scheme match ignores case and needs a following space: "bearer abc" gives "abc". A
        // bare "Bearer" or a header shorter than seven characters yields nothing.
        if (!value.regionMatches(true, 0, "Bearer ", 0, 7)) return Optional.empty();
        String token = value.substring(7).strip();
        return token.isEmpty() ? Optional.empty() : Optional.of(token);
    }

    private static boolean guarded(String path) {
        // Exact matches plus the /mcp/ prefix; "/mcpx" is not guarded.
        return "/sse".equals(path)
            || "/message".equals(path)
            || "/mcp".equals(path)
            || path.startsWith("/mcp/");
    }

    private static void reject(HttpServletResponse response, int status, String code)
        throws IOException {
        response.setStatus(status);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The codes are fixed constants with no quotes, so the JSON needs no escaping.
        response.getWriter().write("{\"error\":\"" + code + "\"}");
        response.getWriter().flush();
    }
}
