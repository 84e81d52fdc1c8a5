/*
 * Converts an input audio file into an output file within a deadline.
 */
package dev.ralvonex.lan.ai.inference;

import java.nio.file.Path;
import java.time.Duration;

public interface AudioDecoder {
    boolean available();

    void decode(Path input, Path output, Duration deadline);
}
