/*
 * Builds OcrScreenCaptureTool from node properties bound through TestEngines, with per-case
 * overrides, and a scratch workspace in a temporary directory. Each case sends a request that must
 * fail and checks that it ends in a ToolFailureException with the expected error code, covering
 * the declared type, missing or extra arguments, scope, pixel limits and the model hash.
 */
package dev.ralvonex.lan.ai.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.ralvonex.lan.ai.TestEngines;
import dev.ralvonex.lan.ai.config.LanAiNodeProperties;
import dev.ralvonex.lan.ai.inference.ProcessOcrEngine;
import dev.ralvonex.lan.ai.jobs.ScratchWorkspace;
import dev.ralvonex.lan.ai.media.MediaLimits;
import dev.ralvonex.lan.ai.security.ClientPrincipal;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OcrScreenCaptureToolTest {
    /**
     * Encoded once and reused by every case.
     */
    private static final String PNG = Base64.getEncoder().encodeToString(TestEngines.fixture("invoice.png"));
    private static final ClientPrincipal CALLER =
            new ClientPrincipal("key-1", "acme", "desk-1", Set.of("ocr_screen_capture"));

    @TempDir
    Path scratch;

    /**
     * Properties are bound afresh on each call, so an override affects only the tool built with
     * it. Every tool gets a one-minute deadline.
     */
    private OcrScreenCaptureTool tool(Map<String, String> settings) {
        LanAiNodeProperties properties = TestEngines.properties(settings);
        return new OcrScreenCaptureTool(MediaLimits.from(properties), new ProcessOcrEngine(properties.models().ocr()),
                new ScratchWorkspace(scratch), Duration.ofMinutes(1));
    }

    private static void assertCode(ToolErrorCode expected, OcrScreenCaptureTool tool, ClientPrincipal caller,
                                   Map<String, Object> arguments) {
        assertEquals(expected, assertThrows(ToolFailureException.class, () -> tool.call(caller, arguments)).code());
    }

    @Test
    void imagesAreCheckedAgainstTheirDeclaredTypeScopeAndLimits() {
        // The pixel-limit case below sets the limit to 53199, one below the fixture's 760 x 70 =
        // 53200 pixels.
        OcrScreenCaptureTool tool = tool(Map.of());
        // Valid PNG bytes declared as JPEG fail: the bytes must match the declared type.
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, Map.of("image_base64", PNG, "mime_type", "image/jpeg"));
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, Map.of("image_base64", PNG, "mime_type", "image/gif"));
        // MP3 bytes declared as PNG fail.
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, Map.of("image_base64",
                Base64.getEncoder().encodeToString(TestEngines.fixture("hello.mp3")), "mime_type", "image/png"));
        // A missing mime_type fails, and so does the unknown capture_screen argument below.
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, Map.of("image_base64", PNG));
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER,
                Map.of("image_base64", PNG, "mime_type", "image/png", "capture_screen", "true"));
        // A caller whose scope lacks the OCR tool is refused with ACCESS_DENIED.
        assertCode(ToolErrorCode.ACCESS_DENIED, tool,
                new ClientPrincipal("key-2", "acme", "desk-1", Set.of("transcribe_audio")),
                Map.of("image_base64", PNG, "mime_type", "image/png"));
        // The fixture is 760 x 70 pixels.
        assertCode(ToolErrorCode.PAYLOAD_TOO_LARGE, tool(Map.of("limits.max-image-pixels", "53199")), CALLER,
                Map.of("image_base64", PNG, "mime_type", "image/png"));
        // With the model hash overridden, the tool reports MODEL_UNAVAILABLE instead of running
        // OCR.
        assertCode(ToolErrorCode.MODEL_UNAVAILABLE, tool(Map.of("models.ocr.model.sha256", "0".repeat(64))), CALLER,
                Map.of("image_base64", PNG, "mime_type", "image/png"));
    }
}
