/*
 * Exercises the failure paths of TranscribeAudioTool, checking that each bad input, limit breach,
 * unavailable engine and UNC policy refusal surfaces as a ToolFailureException with a specific
 * ToolErrorCode. Each test builds a tool through tool(), which turns string settings into node
 * properties and wires them into the tool. inline() supplies a well-formed hello.mp3 request,
 * which tests then spoil one argument at a time.
 */
package dev.ralvonex.lan.ai.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.ralvonex.lan.ai.TestEngines;
import dev.ralvonex.lan.ai.config.LanAiNodeProperties;
import dev.ralvonex.lan.ai.inference.OfflineMp3Decoder;
import dev.ralvonex.lan.ai.inference.ProcessTranscriptionEngine;
import dev.ralvonex.lan.ai.jobs.ScratchWorkspace;
import dev.ralvonex.lan.ai.media.MediaLimits;
import dev.ralvonex.lan.ai.media.Mp3Duration;
import dev.ralvonex.lan.ai.media.UncAccessPolicy;
import dev.ralvonex.lan.ai.security.ClientPrincipal;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TranscribeAudioToolTest {
    private static final String HELLO = Base64.getEncoder().encodeToString(TestEngines.fixture("hello.mp3"));
    private static final ClientPrincipal CALLER =
            new ClientPrincipal("key-1", "acme", "desk-1", Set.of("transcribe_audio"));

    @TempDir
    Path scratch;

    private TranscribeAudioTool tool(Map<String, String> settings) {
        LanAiNodeProperties properties = TestEngines.properties(settings);
        // Limits, decoder, engine and UNC policy all come from the same properties, so one
        // settings override changes only the part under test; scratch is a fresh JUnit temporary
        // directory for each test.
        return new TranscribeAudioTool(MediaLimits.from(properties),
                new OfflineMp3Decoder(properties.models().mp3Decoder()),
                new ProcessTranscriptionEngine(properties.models().transcription()),
                new UncAccessPolicy(properties.unc()), new ScratchWorkspace(scratch), Duration.ofMinutes(1));
    }

    private static void assertCode(ToolErrorCode expected, TranscribeAudioTool tool, ClientPrincipal caller,
                                   Map<String, Object> arguments) {
        // assertThrows returns the thrown exception, so the test checks its error code rather than
        // just that a failure happened.
        assertEquals(expected, assertThrows(ToolFailureException.class, () -> tool.call(caller, arguments)).code());
    }

    private static Map<String, Object> inline(String... more) {
        // The defaults are copied into a HashMap because Map.of is immutable; a pair in more that
        // reuses a key replaces the default, as mime_type does when it is swapped for audio/wav.
        Map<String, Object> arguments = new HashMap<>(Map.of("audio_base64", HELLO, "mime_type", "audio/mpeg"));
        // Arguments are read as key/value pairs, so an odd count would index past the end of the
        // array.
        for (int index = 0; index < more.length; index += 2) arguments.put(more[index], more[index + 1]);
        return arguments;
    }

    @Test
    void inputMistakesAnswerWithTheirCodes() {
        TranscribeAudioTool tool = tool(Map.of());
        // A UNC path sent alongside inline audio is rejected as input, before any access policy is
        // applied.
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, inline("unc_path", "\\\\srv\\media\\a.mp3"));
        // Inline audio without a mime_type is rejected.
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, Map.of("audio_base64", HELLO));
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, inline("mime_type", "audio/wav"));
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, inline("audio_base64", "not base64!"));
        // Valid base64 whose bytes are a PNG still counts as bad input.
        assertCode(ToolErrorCode.INVALID_INPUT, tool, CALLER, inline("audio_base64",
                Base64.getEncoder().encodeToString(TestEngines.fixture("invoice.png"))));
        assertCode(ToolErrorCode.UNSUPPORTED_LANGUAGE, tool, CALLER, inline("language", "zz-1"));
        // This caller holds only the ocr_screen_capture scope, so transcription is refused.
        assertCode(ToolErrorCode.ACCESS_DENIED, tool,
                new ClientPrincipal("key-2", "acme", "desk-1", Set.of("ocr_screen_capture")), inline());
    }

    @Test
    void limitsAndMissingEnginesAnswerWithTheirCodes() {
        // The fixture runs about 3.709 seconds, so a three-second cap on the next line is
        // exceeded.
        assertEquals(3.709, Mp3Duration.seconds(TestEngines.fixture("hello.mp3")), 0.01);
        assertCode(ToolErrorCode.PAYLOAD_TOO_LARGE, tool(Map.of("limits.max-audio-seconds", "3")), CALLER, inline());
        assertCode(ToolErrorCode.PAYLOAD_TOO_LARGE, tool(Map.of("limits.max-decoded-bytes", "1000")), CALLER, inline());
        assertCode(ToolErrorCode.MODEL_UNAVAILABLE,
                tool(Map.of("models.transcription.binary-sha256", "0".repeat(64))), CALLER, inline());
    }

    @Test
    void uncPathsFollowTheShareAndClientRootPolicy() {
        Map<String, Object> path = Map.of("unc_path", "\\\\srv\\media\\desk-1\\memo.mp3");
        // With default settings UNC access is denied outright.
        assertCode(ToolErrorCode.ACCESS_DENIED, tool(Map.of()), CALLER, path);
        Map<String, String> enabled = Map.of("unc.enabled", "true", "unc.allowed-shares", "\\\\srv\\media",
                "unc.client-share-roots.desk-1", "\\\\SRV\\Media\\desk-1\\");
        TranscribeAudioTool tool = tool(enabled);
        assertCode(ToolErrorCode.ACCESS_DENIED, tool, CALLER, Map.of("unc_path", "\\\\srv\\media\\desk-2\\memo.mp3"));
        assertCode(ToolErrorCode.ACCESS_DENIED, tool, CALLER, Map.of("unc_path", "\\\\srv\\other\\desk-1\\memo.mp3"));
        // The path passes the policy, but the share cannot be read in the test, giving
        // SOURCE_UNAVAILABLE instead of ACCESS_DENIED.
        assertCode(ToolErrorCode.SOURCE_UNAVAILABLE, tool, CALLER, path);
    }
}
