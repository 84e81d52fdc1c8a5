/*
 * Starts the node through SpringApplication with a free port and settings under ralvonex.lan-ai,
 * and checks three things. Startup is refused when the keys file or scratch root is missing or a
 * limit is zero. Limits left unset bind to their defaults. The /readyz endpoint answers 503, with
 * both engines unavailable, when the scratch root is a regular file.
 */
package dev.ralvonex.lan.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvonex.lan.ai.config.LanAiNodeProperties;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

class NodeStartTest {
    @TempDir
    Path dir;

    /**
     * Prefixes each setting with "--ralvonex.lan-ai.", so "keys-file=k.json" becomes
     * "--ralvonex.lan-ai.keys-file=k.json". Port 0 lets the operating system pick a free port, so
     * tests do not collide.
     */
    private static ConfigurableApplicationContext start(String... settings) {
        String[] args = new String[settings.length + 1];
        args[0] = "--server.port=0";
        for (int index = 0; index < settings.length; index++) args[index + 1] = "--ralvonex.lan-ai." + settings[index];
        return SpringApplication.run(LanAiNodeApplication.class, args);
    }

    /**
     * Spring wraps a startup failure in other exceptions, so this walks the cause chain until a
     * message contains the text or the root cause is reached. If startup succeeds instead, the
     * context is closed and assertThrows fails.
     */
    private static void assertRefused(String message, String... settings) {
        Throwable failure = assertThrows(Exception.class, () -> start(settings).close());
        // String.valueOf turns a null message into "null", so exceptions without a message are
        // stepped over rather than throwing here.
        while (failure.getCause() != null && !String.valueOf(failure.getMessage()).contains(message)) {
            failure = failure.getCause();
        }
        assertTrue(String.valueOf(failure.getMessage()).contains(message), message);
    }

    @Test
    void theStartIsRefusedWithoutKeysFileOrScratchRootAndWithAZeroLimit() {
        String keys = "keys-file=" + dir.resolve("keys.json");
        String scratch = "scratch.root=" + dir.resolve("scratch");
        assertRefused("ralvonex.lan-ai.keys-file is required", scratch);
        assertRefused("ralvonex.lan-ai.scratch.root is required", keys);
        // Both required paths are given here, so only the zero queue depth can cause the refusal.
        assertRefused("limits must be positive", keys, scratch, "limits.queue-depth=0");
    }

    @Test
    void limitsLeftOutOfTheSettingsTakeTheirDefaults() {
        // Binds only keys-file, so every limit keeps its default; the queue depth default is 8.
        Binder binder = new Binder(new MapConfigurationPropertySource(Map.of("ralvonex.lan-ai.keys-file", "keys.json")));
        assertEquals(8, binder.bind("ralvonex.lan-ai", LanAiNodeProperties.class).get().limits().queueDepth());
    }

    @Test
    void healthAnswers503WhenTheScratchCleanupFailed() throws Exception {
        // A regular file in place of the scratch root makes the scratch cleanup fail, yet the node
        // still starts and reports itself not ready.
        Path notADirectory = Files.writeString(dir.resolve("scratch"), "a file where the scratch root should be");
        try (ConfigurableApplicationContext node = start("keys-file=" + dir.resolve("keys.json"),
                "scratch.root=" + notADirectory)) {
            int port = ((WebServerApplicationContext) node).getWebServer().getPort();
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + "/readyz")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(503, response.statusCode());
            // The body is compared as exact text, so field order and spacing count.
            assertEquals("{\"ready\":false,\"transcription\":\"unavailable\",\"ocr\":\"unavailable\"}", response.body());
        }
    }
}
