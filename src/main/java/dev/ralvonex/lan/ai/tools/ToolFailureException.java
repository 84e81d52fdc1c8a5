/*
 * Unchecked failure that carries a ToolErrorCode. The tools and engines throw it, JobCoordinator
 * keeps its code, and the MCP handlers turn it into an error result through ToolSupport.failure.
 */
package dev.ralvonex.lan.ai.tools;

public final class ToolFailureException extends RuntimeException {
    private final ToolErrorCode code;

    public ToolFailureException(ToolErrorCode code) {
        super(code.name());
        this.code = code;
    }

    public ToolErrorCode code() {
        return code;
    }
}
