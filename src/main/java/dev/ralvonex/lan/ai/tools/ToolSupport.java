/*
 * Shared helpers for the tools. They fetch the caller's principal from the MCP transport context,
 * apply strict argument checks that report every bad argument as INVALID_INPUT, and build success
 * and error CallToolResult values. An error result carries only the code name as its text.
 */
package dev.ralvonex.lan.ai.tools;

import dev.ralvonex.lan.ai.security.ClientPrincipal;

import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ToolSupport {
    /**
     * The fully qualified class name is the lookup key, so whatever stores the principal in the
     * transport context must use this same key.
     */
    public static final String PRINCIPAL_CONTEXT_KEY = ClientPrincipal.class.getName();

    private ToolSupport() {
    }

    public static ClientPrincipal principal(McpSyncServerExchange exchange) {
        Object value = exchange.transportContext().get(PRINCIPAL_CONTEXT_KEY);
        // A missing entry, or a value of any other type, is reported as ACCESS_DENIED.
        if (value instanceof ClientPrincipal principal) {
            return principal;
        }
        throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
    }

    static String requiredString(Map<String, Object> arguments, String name) {
        Object value = arguments.get(name);
        // An empty string counts as missing, but a whitespace-only string passes.
        if (!(value instanceof String text) || text.isEmpty()) {
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
        return text;
    }

    /**
     * A missing key and an explicit null both return null. A non-string value, such as a number,
     * is rejected. An empty string is returned unchanged and counts as present.
     */
    static String optionalString(Map<String, Object> arguments, String name) {
        Object value = arguments.get(name);
        if (value == null) {
            return null;
        }
        if (value instanceof String text) {
            return text;
        }
        throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
    }

    /**
     * Only key names are checked. A single unexpected key fails the call, even when its value is
     * null.
     */
    static void rejectUnknown(Map<String, Object> arguments, Set<String> allowed) {
        for (String key : arguments.keySet()) {
            if (!allowed.contains(key)) {
                throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
            }
        }
    }

    public static McpSchema.CallToolResult textResult(String text, Map<String, Object> structured) {
        McpSchema.CallToolResult.Builder builder = McpSchema.CallToolResult.builder()
                .isError(false)
                .addTextContent(text);
        if (structured != null) {
            builder.structuredContent(structured);
        }
        return builder.build();
    }

    public static McpSchema.CallToolResult failure(ToolErrorCode code) {
        return McpSchema.CallToolResult.builder()
                .isError(true)
                .addTextContent(code.name())
                .build();
    }

    /**
     * Map.of throws NullPointerException if text or entities is null.
     */
    public static McpSchema.CallToolResult ocrResult(List<Map<String, Object>> entities, String text) {
        Map<String, Object> structured = Map.of(
                "text", text,
                "entities", entities
        );
        return textResult(text, structured);
    }
}
