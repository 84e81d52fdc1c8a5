/*
 * Builds the MCP tool descriptors, each pairing a fixed name and description with input and output
 * JSON schemas read from classpath resources under schemas/v1. All four schemas are parsed once,
 * during class initialisation. A missing or malformed resource therefore breaks the first use of
 * the class, not a later call. The accessors and the built tools all share the same map instances.
 */
package dev.ralvonex.lan.ai.tools;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

public final class ToolSchemas {
    /**
     * The tool names, also used by the tool classes in their mayUseTool checks.
     */
    public static final String TRANSCRIBE_AUDIO = "transcribe_audio";
    public static final String OCR_SCREEN_CAPTURE = "ocr_screen_capture";

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final TypeReference<Map<String, Object>> MAP = new TypeReference<>() {
    };
    /**
     * These lines must stay below JSON and MAP. Static fields initialise in textual order, so load
     * would otherwise run while those fields are still null.
     */
    private static final Map<String, Object> TRANSCRIBE_INPUT = load("transcribe_audio.input.json");
    private static final Map<String, Object> TRANSCRIBE_OUTPUT = load("transcribe_audio.output.json");
    private static final Map<String, Object> OCR_INPUT = load("ocr_screen_capture.input.json");
    private static final Map<String, Object> OCR_OUTPUT = load("ocr_screen_capture.output.json");

    private ToolSchemas() {
    }

    public static McpSchema.Tool transcriptionTool() {
        return tool(TRANSCRIBE_AUDIO,
                "Transcribe one complete MP3 recording inside the corporate LAN. Provide "
                        + "exactly one of audio_base64 (with mime_type audio/mpeg) or unc_path.",
                TRANSCRIBE_INPUT, TRANSCRIBE_OUTPUT);
    }

    public static McpSchema.Tool ocrTool() {
        return tool(OCR_SCREEN_CAPTURE,
                "Extract text and financial entities from one complete PNG or JPEG capture "
                        + "crop. This tool processes only the supplied image and never captures "
                        + "the screen.", OCR_INPUT, OCR_OUTPUT);
    }

    public static Map<String, Object> transcriptionInputSchema() {
        return TRANSCRIBE_INPUT;
    }

    public static Map<String, Object> transcriptionOutputSchema() {
        return TRANSCRIBE_OUTPUT;
    }

    public static Map<String, Object> ocrInputSchema() {
        return OCR_INPUT;
    }

    public static Map<String, Object> ocrOutputSchema() {
        return OCR_OUTPUT;
    }

    private static McpSchema.Tool tool(String name, String description, Map<String, Object> input,
                                       Map<String, Object> output) {
        return McpSchema.Tool.builder(name, input)
                .description(description)
                .outputSchema(output)
                .build();
    }

    private static Map<String, Object> load(String resource) {
        String path = "schemas/v1/" + resource;
        // getResourceAsStream returns null for a missing resource, which is turned into an
        // explicit error. IOException is wrapped because a static initialiser cannot throw checked
        // exceptions.
        try (InputStream input = ToolSchemas.class.getClassLoader().getResourceAsStream(path)) {
            if (input == null) {
                throw new IllegalStateException("missing schema resource " + path);
            }
            return JSON.readValue(input, MAP);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
