/*
 * Wraps the SDK's streamable HTTP transport provider so that every session started by an
 * initialize request is recorded in the ClientSessionRegistry under the key id of the caller, with
 * a closer that closes the session and so ends its open stream. Everything else is the wrapped
 * provider's, which is also the servlet.
 */
package dev.ralvonex.lan.ai.mcp;

import dev.ralvonex.lan.ai.security.ClientSessionRegistry;
import dev.ralvonex.lan.ai.security.PrincipalContext;

import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;
import io.modelcontextprotocol.spec.McpStreamableServerSession;
import io.modelcontextprotocol.spec.McpStreamableServerTransportProvider;

import java.util.List;

import reactor.core.publisher.Mono;

public final class SessionTrackingStreamableProvider implements McpStreamableServerTransportProvider {
    private final HttpServletStreamableServerTransportProvider delegate;
    private final ClientSessionRegistry sessions;

    public SessionTrackingStreamableProvider(HttpServletStreamableServerTransportProvider delegate,
                                             ClientSessionRegistry sessions) {
        this.delegate = delegate;
        this.sessions = sessions;
    }

    public HttpServletStreamableServerTransportProvider servlet() {
        return delegate;
    }

    @Override
    public void setSessionFactory(McpStreamableServerSession.Factory factory) {
        // The SDK starts the session on the thread of the POST /mcp initialize request, where the
        // authentication filter has bound the caller.
        delegate.setSessionFactory(request -> {
            String keyId = PrincipalContext.current().keyId();
            McpStreamableServerSession.McpStreamableServerSessionInit init = factory.startSession(request);
            McpStreamableServerSession session = init.session();
            sessions.register(keyId, session.getId(), session::close);
            return init;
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
}
