/*
 * Turns an audio file into text using an optional language hint and a deadline.
 */
package dev.ralvonex.lan.ai.inference;

import java.nio.file.Path;
import java.time.Duration;

public interface TranscriptionEngine {
    boolean available();

    String transcribe(Path audioFile, String languageHint, Duration deadline);
}
