/*
 * Transcribes audio by running a configured external command with {input} and {language}
 * substituted, and returns its trimmed stdout. Availability is fixed at construction by checking
 * the executable and then the model file; transcribe throws MODEL_UNAVAILABLE when either check
 * failed.
 */
package dev.ralvonex.lan.ai.inference;

import dev.ralvonex.lan.ai.config.LanAiNodeProperties;
import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public final class ProcessTranscriptionEngine implements TranscriptionEngine {
    private final List<String> command;
    private final boolean available;

    public ProcessTranscriptionEngine(LanAiNodeProperties.Transcription settings) {
        this.command = settings.command() == null
                ? List.of()
                : List.copyOf(settings.command());
        this.available = verify(settings);
    }

    /**
     * Order matters: a blank model path returns false only after the binary passes. Any
     * IOException or runtime exception also means unavailable.
     */
    private static boolean verify(LanAiNodeProperties.Transcription settings) {
        try {
            if (settings.command() == null || settings.command().isEmpty()) return false;
            BoundedProcessRunner.verify(Path.of(settings.command().get(0)), settings.binarySha256());
            if (settings.model().path().isBlank()) return false;
            BoundedProcessRunner.verify(Path.of(settings.model().path()), settings.model().sha256());
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean available() {
        return available;
    }

    @Override
    public String transcribe(Path audioFile, String languageHint, Duration deadline) {
        if (!available) throw new ToolFailureException(ToolErrorCode.MODEL_UNAVAILABLE);
        List<String> arguments = new ArrayList<>();
        // A null or blank hint becomes "auto"; a hint such as "de" is passed through as given.
        String language = languageHint == null || languageHint.isBlank() ? "auto" : languageHint;
        for (String part : command) {
            arguments.add(part
                    .replace("{input}", audioFile.toString())
                    .replace("{language}", language));
        }
        BoundedProcessRunner.Result result = BoundedProcessRunner.run(
                arguments,
                audioFile.getParent(),
                deadline,
                4 * 1024 * 1024);
        // A non-zero exit becomes PROCESSING_FAILED, and the process output is not used.
        if (result.exitCode() != 0) {
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        }
        // Leading and trailing whitespace, such as a final newline, is removed from the
        // transcript.
        return result.stdout().strip();
    }
}
