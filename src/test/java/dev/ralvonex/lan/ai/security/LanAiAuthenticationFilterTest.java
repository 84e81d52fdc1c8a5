/*
 * Runs LanAiAuthenticationFilter against mock servlet requests, backed by a real ApiKeyStore in a
 * temporary directory and a fixed network policy. outcome() reduces each run to "passed" when the
 * filter continued the chain, or to the status and JSON body it wrote otherwise. The tests show
 * that network, TLS, host and origin checks refuse a request even when it carries a valid key,
 * that only a live key from the store passes, and that the health path is let through with no key
 * at all.
 */
package dev.ralvonex.lan.ai.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.ralvonex.lan.ai.config.LanAiNodeProperties;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class LanAiAuthenticationFilterTest {
    @TempDir
    Path dir;

    private ApiKeyStore keys;
    private LanAiAuthenticationFilter filter;
    private String secret;

    @BeforeEach
    void setUp() {
        keys = ApiKeyStore.openOrCreate(dir.resolve("keys.json"));
        secret = keys.provision("acme", "desk-1", List.of("transcribe_audio")).secret();
        // Judging by the expectations below, the policy allows the first list's ranges, honours
        // forwarding headers only from the second list's address, accepts the listed host and
        // origin, and requires TLS except from loopback.
        filter = new LanAiAuthenticationFilter(keys, new RequestNetworkPolicy(new LanAiNodeProperties.Network(
                List.of("10.0.0.0/8", "127.0.0.1/32"), List.of("10.9.9.9/32"), List.of("node.lan"),
                List.of("https://desk.lan"), true)));
    }

    private static MockHttpServletRequest request(String remote, String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        // The servlet path is set as well as the URI, since the mock does not derive one from the
        // other.
        request.setServletPath(uri);
        request.setRemoteAddr(remote);
        // The Host header carries a port, and the requests that pass show the port does not stop a
        // host from matching.
        request.addHeader("Host", "node.lan:8443");
        return request;
    }

    private MockHttpServletRequest withKey(MockHttpServletRequest request, String key) {
        request.addHeader("Authorization", "Bearer " + key);
        return request;
    }

    /** Runs the filter and returns the error body, or "passed" when the chain went on. */
    private String outcome(MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(request, response, chain);
        // MockFilterChain records a request only when the filter invoked it, so a non-null request
        // means the request went through.
        if (chain.getRequest() != null) return "passed";
        return response.getStatus() + " " + response.getContentAsString();
    }

    @Test
    void onlyALiveKeyFromTheStorePassesTheGate() throws Exception {
        assertEquals("401 {\"error\":\"UNAUTHORIZED\"}", outcome(request("127.0.0.1", "/mcp")));
        assertEquals("401 {\"error\":\"UNAUTHORIZED\"}", outcome(withKey(request("127.0.0.1", "/sse"), "wrong")));
        MockHttpServletRequest deployed = request("127.0.0.1", "/mcp");
        // With a context path in front, the guarded /mcp path must still demand a key.
        deployed.setContextPath("/node");
        deployed.setRequestURI("/node/mcp");
        assertEquals("401 {\"error\":\"UNAUTHORIZED\"}", outcome(deployed));
        MockHttpServletRequest accepted = withKey(request("127.0.0.1", "/message"), secret);
        assertEquals("passed", outcome(accepted));
        // The authenticated principal is stored as a request attribute named after the
        // ClientPrincipal class.
        assertEquals("desk-1", ((ClientPrincipal) accepted.getAttribute(ClientPrincipal.class.getName())).clientId());
        // Nothing is left in PrincipalContext once the filter has returned.
        assertNull(PrincipalContext.current());
        keys.revoke(keys.entries().get(0).keyId());
        assertEquals("401 {\"error\":\"UNAUTHORIZED\"}", outcome(withKey(request("127.0.0.1", "/mcp"), secret)));
    }

    @Test
    void theNetworkPolicyDecidesBeforeTheKey() throws Exception {
        // A valid key does not help a request from outside the allowed ranges.
        assertEquals("403 {\"error\":\"NETWORK_DENIED\"}", outcome(withKey(request("192.168.1.5", "/mcp"), secret)));
        assertEquals("403 {\"error\":\"TLS_REQUIRED\"}", outcome(withKey(request("10.1.2.3", "/mcp"), secret)));
        MockHttpServletRequest secure = withKey(request("10.1.2.3", "/mcp"), secret);
        secure.setSecure(true);
        assertEquals("passed", outcome(secure));
        // From the trusted proxy, the request passes even though the first forwarded address lies
        // outside the allowed ranges, and the forwarded https protocol meets the TLS rule.
        MockHttpServletRequest proxied = withKey(request("10.9.9.9", "/mcp"), secret);
        proxied.addHeader("X-Forwarded-For", "192.168.1.5, 10.1.2.3");
        proxied.addHeader("X-Forwarded-Proto", "https");
        assertEquals("passed", outcome(proxied));
        // The same forwarded protocol sent by a non-proxy address is ignored, so plain HTTP is
        // still refused.
        MockHttpServletRequest claimed = withKey(request("10.1.2.3", "/mcp"), secret);
        claimed.addHeader("X-Forwarded-Proto", "https");
        assertEquals("403 {\"error\":\"TLS_REQUIRED\"}", outcome(claimed));

        MockHttpServletRequest host = withKey(request("127.0.0.1", "/mcp"), secret);
        // Removing the Host header first replaces it, because addHeader alone would add a second
        // value.
        host.removeHeader("Host");
        host.addHeader("Host", "evil.lan");
        assertEquals("403 {\"error\":\"HOST_DENIED\"}", outcome(host));
        MockHttpServletRequest origin = withKey(request("127.0.0.1", "/mcp"), secret);
        origin.addHeader("Origin", "https://evil.lan");
        assertEquals("403 {\"error\":\"ORIGIN_DENIED\"}", outcome(origin));
        // The health path passes from a denied network without a key.
        assertEquals("passed", outcome(request("192.168.1.5", "/healthz")));
    }
}
