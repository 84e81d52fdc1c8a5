/*
 * Wraps the SDK's SSE transport provider so that every session it opens is recorded in the
 * ClientSessionRegistry under the key id of the caller that opened the /sse stream, with a closer
 * that closes the session and so ends its stream. The session leaves the registry when its
 * transport closes. Everything else is the wrapped provider's, which is also the servlet.
 */
package dev.ralvonex.lan.ai.mcp;

import dev.ralvonex.lan.ai.security.ClientSessionRegistry;
import dev.ralvonex.lan.ai.security.PrincipalContext;

import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.server.transport.HttpServletSseServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.util.List;

import reactor.core.publisher.Mono;

public final class SessionTrackingSseProvider implements McpServerTransportProvider {
    private final HttpServletSseServerTransportProvider delegate;
    private final ClientSessionRegistry sessions;

    public SessionTrackingSseProvider(HttpServletSseServerTransportProvider delegate, ClientSessionRegistry sessions) {
        this.delegate = delegate;
        this.sessions = sessions;
    }

    public HttpServletSseServerTransportProvider servlet() {
        return delegate;
    }

    @Override
    public void setSessionFactory(McpServerSession.Factory factory) {
        // The SDK creates the session on the thread of the GET /sse request, where the
        // authentication filter has bound the caller.
        delegate.setSessionFactory(transport -> {
            String keyId = PrincipalContext.current().keyId();
            TrackedTransport tracked = new TrackedTransport(transport, keyId);
            McpServerSession session = factory.create(tracked);
            tracked.sessionId = session.getId();
            sessions.register(keyId, session.getId(), session::close);
            return session;
        });
    }

    @Override
    public Mono<Void> notifyClients(String method, Object params) {
        return delegate.notifyClients(method, params);
    }

    @Override
    public Mono<Void> notifyClient(String sessionId, String method, Object params) {
        return delegate.notifyClient(sessionId, method, params);
    }

    @Override
    public Mono<Void> closeGracefully() {
        return delegate.closeGracefully();
    }

    @Override
    public List<String> protocolVersions() {
        return delegate.protocolVersions();
    }

    private final class TrackedTransport implements McpServerTransport {
        private final McpServerTransport transport;
        private final String keyId;
        private volatile String sessionId;

        TrackedTransport(McpServerTransport transport, String keyId) {
            this.transport = transport;
            this.keyId = keyId;
        }

        @Override
        public Mono<Void> closeGracefully() {
            return transport.closeGracefully().doFinally(signal -> sessions.unregister(keyId, sessionId));
        }

        @Override
        public void close() {
            sessions.unregister(keyId, sessionId);
            transport.close();
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
            return transport.sendMessage(message);
        }

        @Override
        public <T> T unmarshalFrom(Object data, TypeRef<T> typeRef) {
            return transport.unmarshalFrom(data, typeRef);
        }

        @Override
        public List<String> protocolVersions() {
            return transport.protocolVersions();
        }
    }
}
