/*
 * Builds the node's Spring beans from LanAiNodeProperties and wires them into two MCP servers.
 * Media limits, the decoder, the engines, the UNC policy and the scratch workspace feed the
 * transcription and OCR tools. LanAiToolHandlers combines those tools with the shared
 * JobCoordinator into tool specifications, and both the SSE server and the streamable HTTP server
 * register the same specifications. Both transports use one context extractor and the same host
 * and origin rules. One ClientSessionRegistry is shared by both session-tracking providers and by
 * ClientRevocationService, and each transport's servlet is mapped to the paths its provider was
 * built with.
 */
package dev.ralvonex.lan.ai.config;

import dev.ralvonex.lan.ai.inference.AudioDecoder;
import dev.ralvonex.lan.ai.inference.OcrEngine;
import dev.ralvonex.lan.ai.inference.OfflineMp3Decoder;
import dev.ralvonex.lan.ai.inference.ProcessOcrEngine;
import dev.ralvonex.lan.ai.inference.ProcessTranscriptionEngine;
import dev.ralvonex.lan.ai.inference.TranscriptionEngine;
import dev.ralvonex.lan.ai.jobs.JobCoordinator;
import dev.ralvonex.lan.ai.jobs.ScratchWorkspace;
import dev.ralvonex.lan.ai.mcp.LanAiToolHandlers;
import dev.ralvonex.lan.ai.mcp.SessionTrackingSseProvider;
import dev.ralvonex.lan.ai.mcp.SessionTrackingStreamableProvider;
import dev.ralvonex.lan.ai.media.MediaLimits;
import dev.ralvonex.lan.ai.media.UncAccessPolicy;
import dev.ralvonex.lan.ai.security.ApiKeyStore;
import dev.ralvonex.lan.ai.security.ClientPrincipal;
import dev.ralvonex.lan.ai.security.ClientRevocationService;
import dev.ralvonex.lan.ai.security.ClientSessionRegistry;
import dev.ralvonex.lan.ai.security.RequestNetworkPolicy;
import dev.ralvonex.lan.ai.tools.OcrScreenCaptureTool;
import dev.ralvonex.lan.ai.tools.ToolSupport;
import dev.ralvonex.lan.ai.tools.TranscribeAudioTool;

import io.modelcontextprotocol.common.McpTransportContext;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.McpTransportContextExtractor;
import io.modelcontextprotocol.server.transport.DefaultServerTransportSecurityValidator;
import io.modelcontextprotocol.server.transport.HttpServletSseServerTransportProvider;
import io.modelcontextprotocol.server.transport.HttpServletStreamableServerTransportProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class LanAiNodeConfiguration {
    @Bean
    public ApiKeyStore apiKeyStore(LanAiNodeProperties properties) {
        // Startup fails with an error naming the property when keys-file is null or blank, because
        // there is no default location.
        if (properties.keysFile() == null || properties.keysFile().isBlank()) throw new IllegalStateException("ralvonex.lan-ai.keys-file is required");
        return new ApiKeyStore(Path.of(properties.keysFile()));
    }
    @Bean
    public RequestNetworkPolicy requestNetworkPolicy(LanAiNodeProperties properties) {
        return new RequestNetworkPolicy(properties.network());
    }
    @Bean
    public ClientSessionRegistry clientSessionRegistry() { return new ClientSessionRegistry(); }
    @Bean
    public ScratchWorkspace scratchWorkspace(LanAiNodeProperties properties) {
        // The same rule applies to the scratch root: without it the context refuses to start.
        if (properties.scratch().root() == null || properties.scratch().root().isBlank()) throw new IllegalStateException("ralvonex.lan-ai.scratch.root is required");
        return new ScratchWorkspace(Path.of(properties.scratch().root()));
    }
    /**
     * Spring calls close on this coordinator when the context shuts down.
     */
    @Bean(destroyMethod = "close")
    public JobCoordinator jobCoordinator(LanAiNodeProperties properties) {
        var limits = properties.limits();
        // The arguments are passed in this order: concurrency, queue depth, then rate. With the
        // defaults that is 2 running jobs, 8 queued and 30 requests per minute.
        return new JobCoordinator(limits.maxConcurrentJobs(), limits.queueDepth(), limits.requestsPerMinute());
    }
    @Bean
    public MediaLimits mediaLimits(LanAiNodeProperties properties) { return MediaLimits.from(properties); }
    @Bean
    public OfflineMp3Decoder offlineMp3Decoder(LanAiNodeProperties properties) {
        return new OfflineMp3Decoder(properties.models().mp3Decoder());
    }
    @Bean
    public TranscriptionEngine transcriptionEngine(LanAiNodeProperties properties) {
        return new ProcessTranscriptionEngine(properties.models().transcription());
    }
    @Bean
    public OcrEngine ocrEngine(LanAiNodeProperties properties) { return new ProcessOcrEngine(properties.models().ocr()); }
    @Bean
    public UncAccessPolicy uncAccessPolicy(LanAiNodeProperties properties) { return new UncAccessPolicy(properties.unc()); }
    /**
     * The AudioDecoder parameter is resolved by type from the context, not by the
     * offlineMp3Decoder bean name. The tool also receives the configured execution deadline.
     */
    @Bean
    public TranscribeAudioTool transcribeAudioTool(MediaLimits limits, AudioDecoder decoder, TranscriptionEngine engine,
            UncAccessPolicy unc, ScratchWorkspace scratch, LanAiNodeProperties properties) {
        return new TranscribeAudioTool(limits, decoder, engine, unc, scratch,
                properties.limits().executionDeadline());
    }
    @Bean
    public OcrScreenCaptureTool ocrScreenCaptureTool(MediaLimits limits, OcrEngine engine, ScratchWorkspace scratch,
            LanAiNodeProperties properties) {
        return new OcrScreenCaptureTool(limits, engine, scratch, properties.limits().executionDeadline());
    }
    /**
     * The handlers get the same execution deadline, and they combine both tools with the job
     * coordinator.
     */
    @Bean
    public LanAiToolHandlers lanAiToolHandlers(TranscribeAudioTool transcription, OcrScreenCaptureTool ocr,
            JobCoordinator jobs, LanAiNodeProperties properties) {
        return new LanAiToolHandlers(transcription, ocr, jobs, properties.limits().executionDeadline());
    }
    /**
     * Revocation uses the same key store and job coordinator as the rest of the node, and the same
     * session registry that both transports record into.
     */
    @Bean
    public ClientRevocationService clientRevocationService(ApiKeyStore keys, ClientSessionRegistry sessions,
            JobCoordinator jobs) { return new ClientRevocationService(keys, sessions, jobs); }
    @Bean
    public McpTransportContextExtractor<HttpServletRequest> transportContextExtractor() {
        // Runs once per request. It copies the attribute stored under ClientPrincipal's class name
        // into the MCP transport context under ToolSupport.PRINCIPAL_CONTEXT_KEY. When the
        // attribute is absent the context is empty, so tools find no principal.
        return request -> {
            Map<String, Object> metadata = new HashMap<>();
            Object principal = request.getAttribute(ClientPrincipal.class.getName());
            if (principal != null) metadata.put(ToolSupport.PRINCIPAL_CONTEXT_KEY, principal);
            return McpTransportContext.create(metadata);
        };
    }
    @Bean
    public SessionTrackingSseProvider sessionTrackingSseProvider(LanAiNodeProperties properties,
            ClientSessionRegistry sessions, McpTransportContextExtractor<HttpServletRequest> extractor) {
        // The endpoints set here, /sse and /message, must match the paths that the sseServlet
        // registration maps.
        HttpServletSseServerTransportProvider provider = HttpServletSseServerTransportProvider.builder()
                .sseEndpoint("/sse").messageEndpoint("/message").contextExtractor(extractor)
                .securityValidator(securityValidator(properties)).build();
        return new SessionTrackingSseProvider(provider, sessions);
    }
    @Bean
    public SessionTrackingStreamableProvider sessionTrackingStreamableProvider(LanAiNodeProperties properties,
            ClientSessionRegistry sessions, McpTransportContextExtractor<HttpServletRequest> extractor) {
        // Streamable HTTP uses the single /mcp endpoint, which must also match its servlet
        // mapping.
        HttpServletStreamableServerTransportProvider provider = HttpServletStreamableServerTransportProvider.builder()
                .mcpEndpoint("/mcp").contextExtractor(extractor)
                .securityValidator(securityValidator(properties)).build();
        return new SessionTrackingStreamableProvider(provider, sessions);
    }
    /**
     * Called once per transport, so both transports apply identical host and origin rules.
     */
    private static DefaultServerTransportSecurityValidator securityValidator(LanAiNodeProperties properties) {
        // Null and blank hosts are dropped, the rest are stripped, and :* is added when an entry
        // has no colon, so any port is accepted. For example, " node.lan " becomes node.lan:*,
        // while node.lan:8443 stays as it is. Origins are passed through unchanged.
        List<String> hosts = properties.network().allowedHosts().stream()
                .filter(host -> host != null && !host.isBlank()).map(String::strip)
                .map(host -> host.contains(":") ? host : host + ":*").toList();
        return DefaultServerTransportSecurityValidator.builder()
                .allowedHosts(hosts).allowedOrigins(properties.network().allowedOrigins()).build();
    }
    /**
     * Both servers share one handler set, so the SSE and streamable transports expose identical
     * tools with identical server info.
     */
    @Bean
    public McpSyncServer sseMcpServer(SessionTrackingSseProvider provider,
            LanAiToolHandlers handlers) {
        return McpServer.sync(provider).serverInfo("Ralvonex LAN AI Node", "1.0.0")
                .tools(handlers.specifications()).build();
    }
    @Bean
    public McpSyncServer streamableMcpServer(
            SessionTrackingStreamableProvider provider, LanAiToolHandlers handlers) {
        return McpServer.sync(provider).serverInfo("Ralvonex LAN AI Node", "1.0.0")
                .tools(handlers.specifications()).build();
    }
    @Bean
    public ServletRegistrationBean<HttpServletSseServerTransportProvider> sseServlet(SessionTrackingSseProvider provider) {
        // The provider's servlet is mapped to both /sse and /message because the provider was
        // built with both endpoints.
        ServletRegistrationBean<HttpServletSseServerTransportProvider> registration =
                new ServletRegistrationBean<>(provider.servlet(), "/sse", "/message");
        registration.setName("lanAiSseTransport");
        // Load-on-startup initializes the servlet when the server starts rather than on its first
        // request.
        registration.setLoadOnStartup(1);
        return registration;
    }
    @Bean
    public ServletRegistrationBean<HttpServletStreamableServerTransportProvider> streamableServlet(
            SessionTrackingStreamableProvider provider) {
        ServletRegistrationBean<HttpServletStreamableServerTransportProvider> registration =
                new ServletRegistrationBean<>(provider.servlet(), "/mcp");
        // This registration has its own name and only the /mcp mapping, separate from
        // lanAiSseTransport, so both servlets run in one container.
        registration.setName("lanAiStreamableTransport");
        registration.setLoadOnStartup(1);
        return registration;
    }
}
