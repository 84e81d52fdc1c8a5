/*
 * Failure codes the tools raise; ToolSupport.failure sends only the code name as error text.
 */
package dev.ralvonex.lan.ai.tools;

public enum ToolErrorCode {
    INVALID_INPUT,
    UNSUPPORTED_LANGUAGE,
    PAYLOAD_TOO_LARGE,
    ACCESS_DENIED,
    SOURCE_UNAVAILABLE,
    MODEL_UNAVAILABLE,
    BUSY,
    TIMEOUT,
    CANCELLED,
    PROCESSING_FAILED
}
