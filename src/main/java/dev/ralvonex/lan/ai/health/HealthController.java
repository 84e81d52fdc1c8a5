/*
 * Answers liveness and readiness probes by turning the NodeReadiness snapshot into a small JSON
 * map. It returns 200 when the node is ready and 503 otherwise.
 */
package dev.ralvonex.lan.ai.health;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public final class HealthController {
    private final NodeReadiness readiness;

    public HealthController(NodeReadiness readiness) {
        this.readiness = readiness;
    }

    /**
     * Both paths share one handler, so liveness and readiness always report the same thing.
     */
    @GetMapping({"/healthz", "/readyz"})
    public ResponseEntity<Map<String, Object>> health() {
        NodeReadiness.Status status = readiness.status();
        // Insertion order keeps the keys in the response as ready, transcription, ocr.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ready", status.ready());
        body.put("transcription", status.transcriptionAvailable() ? "available" : "unavailable");
        body.put("ocr", status.ocrAvailable() ? "available" : "unavailable");
        // The body is the same either way; only the status code changes.
        return status.ready()
                ? ResponseEntity.ok(body)
                : ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(body);
    }
}
