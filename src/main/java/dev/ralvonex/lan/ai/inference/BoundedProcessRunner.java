/*
 * Runs the configured engine commands. verify checks that a binary or model is a regular file with
 * the configured SHA-256. run starts a command in a work directory with stderr discarded, keeps at
 * most maxStdoutBytes of its stdout, and waits up to the deadline: past it the process and its
 * descendants are killed with TIMEOUT, and an interrupt of the waiting thread kills them with
 * CANCELLED.
 */
package dev.ralvonex.lan.ai.inference;

import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class BoundedProcessRunner {
    private BoundedProcessRunner() {
    }

    record Result(int exitCode, String stdout) {
    }

    static void verify(Path file, String sha256) throws IOException {
        if (!Files.isRegularFile(file)) throw new IOException("not a regular file: " + file);
        if (sha256 == null || !sha256.strip().equalsIgnoreCase(sha256Of(file))) {
            throw new IOException("sha256 mismatch: " + file);
        }
    }

    static Result run(List<String> command, Path workDir, Duration deadline, int maxStdoutBytes) {
        Process process;
        try {
            process = new ProcessBuilder(command).directory(workDir.toFile())
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        }
        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> drain(process.getInputStream(), stdout, maxStdoutBytes), "lan-ai-stdout");
        reader.setDaemon(true);
        reader.start();
        try {
            if (!process.waitFor(deadline.toMillis(), TimeUnit.MILLISECONDS)) {
                kill(process);
                throw new ToolFailureException(ToolErrorCode.TIMEOUT);
            }
            // The exit closes the pipe, so the reader ends once it has taken the rest of stdout;
            // join also makes its writes visible here.
            reader.join();
        } catch (InterruptedException e) {
            kill(process);
            Thread.currentThread().interrupt();
            throw new ToolFailureException(ToolErrorCode.CANCELLED);
        }
        return new Result(process.exitValue(), stdout.toString(StandardCharsets.UTF_8));
    }

    /**
     * Reads stdout to its end so the process never blocks on a full pipe, and keeps only the first
     * limit bytes.
     */
    private static void drain(InputStream input, ByteArrayOutputStream sink, int limit) {
        byte[] buffer = new byte[8192];
        try (input) {
            for (int read; (read = input.read(buffer)) >= 0; ) {
                sink.write(buffer, 0, Math.max(0, Math.min(read, limit - sink.size())));
            }
        } catch (IOException ignored) {
            // The process was killed or closed its stdout; what was read so far is kept.
        }
    }

    private static void kill(Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    private static String sha256Of(Path file) throws IOException {
        try (InputStream input = Files.newInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[65536];
            for (int read; (read = input.read(buffer)) >= 0; ) {
                digest.update(buffer, 0, read);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
