/*
 * Starts the whole node on a random port against a temporary directory that holds its keys file
 * and scratch root, then drives it end to end over plain HTTP and both MCP transports. Keys are
 * provisioned through the keys command line while the node runs. The command line writes the same
 * file the node reads, so each test can take a fresh key id and secret without restarting
 * anything. The directory, and every key written into it, is shared by all tests in the class, so
 * no test may rely on the key file being empty.
 */
package dev.ralvonex.lan.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralvonex.lan.ai.security.ApiKeyCli;
import dev.ralvonex.lan.ai.security.ClientRevocationService;
import dev.ralvonex.lan.ai.security.ClientSessionRegistry;
import dev.ralvonex.lan.ai.tools.ToolSchemas;

import io.modelcontextprotocol.client.McpClient;
import io.modelcontextprotocol.client.McpSyncClient;
import io.modelcontextprotocol.client.transport.HttpClientSseClientTransport;
import io.modelcontextprotocol.client.transport.HttpClientStreamableHttpTransport;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

// SSE streams that clients left stay open on the server, so a graceful stop would wait for them.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "server.shutdown=immediate")
class RunningNodeTest {
    /**
     * Created when the class loads, so it already exists when the property source below runs,
     * which is before the Spring context starts.
     */
    private static final Path DIR = createNodeDirectory();
    /**
     * A raw JSON-RPC initialize request used only to probe the authentication gate: the tests read
     * the status code, 200 for a live key and 401 for a revoked one.
     */
    private static final String INITIALIZE = "{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":"
            + "{\"protocolVersion\":\"2025-06-18\",\"capabilities\":{},\"clientInfo\":{\"name\":\"t\",\"version\":\"1\"}}}";

    @LocalServerPort
    int port;
    /**
     * Beans from the running context, used directly to count a key's open sessions and to revoke a
     * key without going through HTTP.
     */
    @Autowired
    ClientRevocationService revocation;
    @Autowired
    ClientSessionRegistry sessions;

    /**
     * Static initializers cannot throw checked exceptions, so any I/O failure is wrapped, and the
     * class then fails to load with an ExceptionInInitializerError.
     */
    private static Path createNodeDirectory() {
        try {
            Path dir = Files.createTempDirectory("lan-ai-node");
            // A job directory left over from an earlier run, which the start removes.
            Files.createDirectories(dir.resolve("scratch/job-left-over"));
            return dir;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Points the node at the shared directory and adds every engine setting unchanged, each as a
     * supplier that returns its fixed value.
     */
    @DynamicPropertySource
    static void node(DynamicPropertyRegistry registry) {
        registry.add("ralvonex.lan-ai.keys-file", () -> DIR.resolve("keys.json").toString());
        registry.add("ralvonex.lan-ai.scratch.root", () -> DIR.resolve("scratch").toString());
        TestEngines.settings().forEach((key, value) -> registry.add(key, () -> value));
    }

    /** Provisions a key with the keys command line while the node runs; returns keyId and secret. */
    private static List<String> keys(String... args) {
        // Prefixes the same keys-file option the node is configured with, so the command line and
        // the running node share one file. The exit code must be 0. Only output lines containing
        // "=" are kept, and each is reduced to the text after its first "=", with a limit of 2 so
        // an "=" inside a value survives: "secret=ab=c" yields "ab=c". Callers take index 0 as the
        // key id and index 1 as the bearer secret.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] all = Stream.concat(Stream.of("keys", "--keys-file", DIR.resolve("keys.json").toString()),
                Stream.of(args)).toArray(String[]::new);
        assertEquals(0, ApiKeyCli.run(all, new PrintStream(out, true)));
        return out.toString().lines().filter(line -> line.contains("=")).map(line -> line.split("=", 2)[1]).toList();
    }

    /**
     * Each call adds a new key for one client granting both tools, so a test that revokes its key
     * cannot disturb the others.
     */
    private static List<String> provision() {
        return keys("provision", "--client", "desk-1", "--org", "acme", "--tools", "transcribe_audio,ocr_screen_capture");
    }

    /**
     * The request builder carries the bearer header into every request the transport sends. The
     * SSE transport uses its builder's default endpoints, while streamable HTTP is pointed at
     * /mcp. The two-minute timeout leaves room for a real transcription, and initialize runs
     * before returning, so callers can list or call tools at once. The caller must close the
     * client.
     */
    private McpSyncClient client(String secret, boolean sse) {
        String base = "http://localhost:" + port;
        HttpRequest.Builder auth = HttpRequest.newBuilder().header("Authorization", "Bearer " + secret);
        McpSyncClient client = McpClient.sync(sse
                ? HttpClientSseClientTransport.builder(base).requestBuilder(auth).build()
                : HttpClientStreamableHttpTransport.builder(base).endpoint("/mcp").requestBuilder(auth).build())
                .requestTimeout(Duration.ofMinutes(2)).build();
        client.initialize();
        return client;
    }

    private static McpSchema.CallToolResult call(McpSyncClient client, String tool, String data, String field,
                                                 String mime) {
        // Fixtures are sent base64 encoded under the named argument, together with the declared
        // MIME type, which is what the node checks the bytes against.
        String encoded = Base64.getEncoder().encodeToString(TestEngines.fixture(data));
        return client.callTool(new McpSchema.CallToolRequest(tool, Map.of(field, encoded, "mime_type", mime)));
    }

    /**
     * Bypasses the MCP client so a test can see the HTTP status and body of a refused request.
     */
    private HttpResponse<String> post(String secret, String body) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/mcp"))
                .header("Authorization", "Bearer " + secret).header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void healthAndReadinessReportTheNodeReadyWithBothEngines() throws Exception {
        // Both endpoints must return the same body, showing that both engines are available.
        for (String path : List.of("/healthz", "/readyz")) {
            HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                    URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, response.statusCode());
            assertEquals("{\"ready\":true,\"transcription\":\"available\",\"ocr\":\"available\"}", response.body());
        }
        // The leftover job directory planted before startup has been removed.
        assertFalse(Files.exists(DIR.resolve("scratch/job-left-over")));
    }

    @Test
    void eachTransportListsBothToolsAndTranscribesAnMp3() {
        // Index 1 of the provisioned values is the bearer secret.
        String secret = provision().get(1);
        List<String> transcripts = new ArrayList<>();
        // SSE runs first, then streamable HTTP, and each run uses its own client and session.
        for (boolean sse : List.of(true, false)) {
            try (McpSyncClient client = client(secret, sse)) {
                List<McpSchema.Tool> tools = client.listTools().tools();
                assertEquals(List.of(ToolSchemas.TRANSCRIBE_AUDIO, ToolSchemas.OCR_SCREEN_CAPTURE),
                        tools.stream().map(McpSchema.Tool::name).toList());
                assertEquals(ToolSchemas.transcriptionInputSchema(), tools.get(0).inputSchema());
                assertEquals(ToolSchemas.ocrOutputSchema(), tools.get(1).outputSchema());

                // Each transport sends a different recording, so the differing transcripts checked
                // at the end show that the text comes from the audio rather than from a fixed
                // reply.
                McpSchema.CallToolResult result = call(client, "transcribe_audio",
                        sse ? "hello.mp3" : "weather.mp3", "audio_base64", "audio/mpeg");
                assertFalse(result.isError());
                String transcript = (String) ((Map<?, ?>) result.structuredContent()).get("transcript");
                assertFalse(transcript.isBlank());
                // The text content must repeat the structured transcript.
                assertEquals(transcript, ((McpSchema.TextContent) result.content().get(0)).text());
                transcripts.add(transcript);

                // MP3 bytes declared as audio/wav come back as an error result carrying the code
                // INVALID_INPUT as text, not as an exception thrown by the client.
                McpSchema.CallToolResult failure = call(client, "transcribe_audio", "hello.mp3", "audio_base64", "audio/wav");
                assertTrue(failure.isError());
                assertEquals("INVALID_INPUT", ((McpSchema.TextContent) failure.content().get(0)).text());
            }
        }
        assertNotEquals(transcripts.get(0), transcripts.get(1));
        // After the jobs finish, the scratch root holds only the .ralvonex-lan-ai-scratch entry,
        // so no per-job directory was left behind.
        assertEquals(List.of(DIR.resolve("scratch/.ralvonex-lan-ai-scratch")), list(DIR.resolve("scratch")));
    }

    @Test
    void ocrScreenCaptureReadsTextAndEntitiesFromPngAndJpeg() {
        // Uses streamable HTTP only, and the structured content must match the expected text and
        // entity list exactly.
        try (McpSyncClient client = client(provision().get(1), false)) {
            McpSchema.CallToolResult png = call(client, "ocr_screen_capture", "invoice.png", "image_base64", "image/png");
            assertFalse(png.isError());
            assertEquals(Map.of("text", "INVOICE 2026-12-01 TOTAL 1,234.50 EUR", "entities", List.of(
                    Map.of("type", "date", "value", "2026-12-01"), Map.of("type", "amount", "value", "1,234.50"),
                    Map.of("type", "currency", "value", "EUR"))), png.structuredContent());
            McpSchema.CallToolResult jpeg = call(client, "ocr_screen_capture", "order.jpg", "image_base64", "image/jpeg");
            assertEquals("ORDER AB-1234 SHIPPED", ((McpSchema.TextContent) jpeg.content().get(0)).text());
        }
        assertEquals(List.of(DIR.resolve("scratch/.ralvonex-lan-ai-scratch")), list(DIR.resolve("scratch")));
    }

    @Test
    void revocationClosesTheKeysSessionsOnBothTransports() throws Exception {
        List<String> key = provision();
        // A raw SSE connection, read line by line. Its first line announcing the endpoint event
        // shows the server opened a session for this key.
        HttpResponse<Stream<String>> stream = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                        URI.create("http://localhost:" + port + "/sse")).header("Authorization", "Bearer " + key.get(1)).build(),
                HttpResponse.BodyHandlers.ofLines());
        Iterator<String> events = stream.body().iterator();
        assertEquals("event: endpoint", events.next());
        try (McpSyncClient streamable = client(key.get(1), false)) {
            // Index 0 is the key id. The two sessions are the raw SSE stream and the streamable
            // client.
            assertEquals(2, sessions.activeSessions(key.get(0)));

            // The 2 in the expected Revocation matches the two sessions just counted.
            assertEquals(new ClientRevocationService.Revocation(key.get(0), true, 2, 0), revocation.revoke(key.get(0)));
            assertEquals(0, sessions.activeSessions(key.get(0)));
            // forEachRemaining returns only when the server ends the SSE stream. The preemptive
            // timeout aborts the wait after 10 seconds instead of hanging the build.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> events.forEachRemaining(line -> { }));
            assertThrows(RuntimeException.class, streamable::listTools);
        }
        // After revocation the secret no longer passes the gate at all.
        assertEquals(401, post(key.get(1), INITIALIZE).statusCode());
    }

    @Test
    void aSessionOpenedWhileTheKeysLastOneEndsIsStillClosedAtRevocation() throws Exception {
        AtomicBoolean stop = new AtomicBoolean();
        // Keeps registering and unregistering another session under the same key, so the key's
        // last session is often leaving just as the main loop opens one.
        Thread churn = new Thread(() -> {
            while (!stop.get()) {
                sessions.register("key-churn", "leaving", () -> { });
                sessions.unregister("key-churn", "leaving");
            }
        });
        churn.start();
        try {
            // Each attempt registers a session whose close action sets a flag, then terminates the
            // key. If termination ever missed the session being opened, the flag would stay false
            // and the message would name the attempt.
            for (int attempt = 0; attempt < 100000; attempt++) {
                AtomicBoolean closed = new AtomicBoolean();
                sessions.register("key-churn", "opening", () -> closed.set(true));
                sessions.terminate("key-churn");
                assertTrue(closed.get(), "session lost at attempt " + attempt);
            }
        } finally {
            // Stopping and joining in finally keeps the churn thread from outliving the test when
            // an assertion fails.
            stop.set(true);
            churn.join();
        }
    }

    @Test
    void aKeyRevokedWithTheCommandLineIsRefusedAtTheNextRequest() throws Exception {
        List<String> key = provision();
        // The first request shows the key is live before the command line revokes it in the file.
        assertEquals(200, post(key.get(1), INITIALIZE).statusCode());
        keys("revoke", "--key", key.get(0));
        // The running node must notice the file change at the very next request, with no restart.
        HttpResponse<String> refused = post(key.get(1), INITIALIZE);
        assertEquals(401, refused.statusCode());
        assertEquals("{\"error\":\"UNAUTHORIZED\"}", refused.body());
    }

    private static List<Path> list(Path dir) {
        // The directory stream from Files.list must be closed, hence try-with-resources. I/O
        // failures are wrapped so callers need no throws clause.
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
