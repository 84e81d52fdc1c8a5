/*
 * The two MCP tool specifications that both servers register. Each handler takes the caller's
 * principal from the transport context, runs the tool through the JobCoordinator under the
 * execution deadline, and answers with a text and structured result, or with the failure's code.
 */
package dev.ralvonex.lan.ai.mcp;

import dev.ralvonex.lan.ai.jobs.JobCoordinator;
import dev.ralvonex.lan.ai.security.ClientPrincipal;
import dev.ralvonex.lan.ai.tools.OcrScreenCaptureTool;
import dev.ralvonex.lan.ai.tools.ToolFailureException;
import dev.ralvonex.lan.ai.tools.ToolSchemas;
import dev.ralvonex.lan.ai.tools.ToolSupport;
import dev.ralvonex.lan.ai.tools.TranscribeAudioTool;

import io.modelcontextprotocol.server.McpServerFeatures.SyncToolSpecification;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class LanAiToolHandlers {
    private final TranscribeAudioTool transcription;
    private final OcrScreenCaptureTool ocr;
    private final JobCoordinator jobs;
    /**
     * Passed unchanged to jobs.execute for every tool call.
     */
    private final Duration deadline;

    public LanAiToolHandlers(TranscribeAudioTool transcription, OcrScreenCaptureTool ocr, JobCoordinator jobs,
                             Duration deadline) {
        this.transcription = transcription;
        this.ocr = ocr;
        this.jobs = jobs;
        this.deadline = deadline;
    }

    /**
     * Both handlers go through handle, so each tool call runs inside jobs.execute under the
     * caller's principal and deadline, and its failures come back the same way.
     */
    public List<SyncToolSpecification> specifications() {
        return List.of(
                new SyncToolSpecification(ToolSchemas.transcriptionTool(), (exchange, request) ->
                        handle(exchange, principal -> {
                            // The one transcript string is both the text content and the
                            // structured "transcript" field.
                            String transcript = transcription.call(principal, arguments(request)).transcript();
                            return ToolSupport.textResult(transcript, Map.of("transcript", transcript));
                        })),
                new SyncToolSpecification(ToolSchemas.ocrTool(), (exchange, request) ->
                        handle(exchange, principal -> {
                            OcrScreenCaptureTool.Result result = ocr.call(principal, arguments(request));
                            // Each entity becomes a map with only "type" and "value", in the order
                            // the tool returned them; Map.of does not accept null values.
                            List<Map<String, Object>> entities = result.entities().stream()
                                    .map(entity -> Map.<String, Object>of("type", entity.type(), "value", entity.value()))
                                    .toList();
                            return ToolSupport.ocrResult(entities, result.text());
                        })));
    }

    /**
     * The principal is looked up inside the try, so a ToolFailureException from that lookup also
     * becomes an error result. Any other exception is not caught here.
     */
    private McpSchema.CallToolResult handle(McpSyncServerExchange exchange,
                                            Function<ClientPrincipal, McpSchema.CallToolResult> tool) {
        try {
            ClientPrincipal principal = ToolSupport.principal(exchange);
            // The lambda captures the same principal that jobs.execute receives, so the tool runs
            // as the caller that was checked.
            return jobs.execute(principal, deadline, () -> tool.apply(principal));
        } catch (ToolFailureException failure) {
            return ToolSupport.failure(failure.code());
        }
    }

    /**
     * A request without arguments gets an empty immutable map, so the tools never see null.
     */
    private static Map<String, Object> arguments(McpSchema.CallToolRequest request) {
        return request.arguments() == null ? Map.of() : request.arguments();
    }
}
