/*
 * Extracts text and typed entities from an image file within a deadline, and reports availability
 * separately.
 */
package dev.ralvonex.lan.ai.inference;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

public interface OcrEngine {
    boolean available();

    OcrOutput analyze(Path imageFile, Duration deadline);

    record OcrOutput(String text, List<Entity> entities) {
    }

    record Entity(String type, String value) {
    }
}
