/*
 * Decodes audio by running a configured external command, with {input} and {output} substituted.
 * Availability is decided once in the constructor by checking the executable, and decode refuses
 * to run if that check failed.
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

public final class OfflineMp3Decoder implements AudioDecoder {
    private final List<String> command;
    private final boolean available;

    public OfflineMp3Decoder(LanAiNodeProperties.Mp3Decoder settings) {
        // A null command becomes an empty list, which verify also rejects, so the decoder ends up
        // unavailable.
        this.command = settings.command() == null
                ? List.of()
                : List.copyOf(settings.command());
        this.available = verify(settings);
    }

    /**
     * Any IOException or runtime failure during the check, such as an invalid path string, counts
     * as unavailable instead of aborting construction.
     */
    private static boolean verify(LanAiNodeProperties.Mp3Decoder settings) {
        try {
            if (settings.command() == null || settings.command().isEmpty()) return false;
            BoundedProcessRunner.verify(
                    Path.of(settings.command().get(0)),
                    settings.binarySha256());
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
    public void decode(Path input, Path output, Duration deadline) {
        if (!available) throw new ToolFailureException(ToolErrorCode.MODEL_UNAVAILABLE);
        List<String> arguments = new ArrayList<>();
        // Every argument, including the executable itself, gets both placeholders replaced; for
        // example "{input}" becomes the input file's path.
        for (String part : command) {
            arguments.add(part
                    .replace("{input}", input.toString())
                    .replace("{output}", output.toString()));
        }
        BoundedProcessRunner.Result result = BoundedProcessRunner.run(
                arguments,
                output.getParent(),
                deadline,
                65_536);
        // Success is judged only by the exit code; the output file is not inspected here.
        if (result.exitCode() != 0) {
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        }
    }
}
