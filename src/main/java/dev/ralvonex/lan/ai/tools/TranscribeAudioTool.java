/*
 * Transcribes one MP3, supplied either inline as base64 or as a UNC path that the access policy
 * resolves and reads for the calling client. Cheap checks run first: permission, argument names,
 * exactly one source, the language hint, MIME type, an MP3 signature test, and a duration estimate
 * from the raw bytes. Only after these does it require both engine and decoder to be available. It
 * then writes the bytes into a fresh scratch job, decodes them to WAV within the deadline, checks
 * the decoded duration again, and transcribes. The audio bytes are zeroed and the job is cleaned
 * up on every exit.
 */
package dev.ralvonex.lan.ai.tools;

import dev.ralvonex.lan.ai.inference.AudioDecoder;
import dev.ralvonex.lan.ai.inference.TranscriptionEngine;
import dev.ralvonex.lan.ai.jobs.ScratchWorkspace;
import dev.ralvonex.lan.ai.media.MediaLimits;
import dev.ralvonex.lan.ai.media.Mp3Duration;
import dev.ralvonex.lan.ai.media.UncAccessPolicy;
import dev.ralvonex.lan.ai.media.WavInfo;
import dev.ralvonex.lan.ai.security.ClientPrincipal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public final class TranscribeAudioTool {
    public record Result(String transcript) {
    }
    private static final Set<String> ALLOWED_ARGUMENTS = Set.of(
            "audio_base64", "mime_type", "unc_path", "language");

    private final MediaLimits limits;
    private final AudioDecoder decoder;
    private final TranscriptionEngine engine;
    private final UncAccessPolicy unc;
    private final ScratchWorkspace scratch;
    private final Duration deadline;

    public TranscribeAudioTool(MediaLimits limits, AudioDecoder decoder, TranscriptionEngine engine,
                               UncAccessPolicy unc, ScratchWorkspace scratch, Duration deadline) {
        this.limits = limits;
        this.decoder = decoder;
        this.engine = engine;
        this.unc = unc;
        this.scratch = scratch;
        this.deadline = deadline;
    }

    public Result call(ClientPrincipal principal, Map<String, Object> arguments) {
        if (!principal.mayUseTool(ToolSchemas.TRANSCRIBE_AUDIO)) {
            throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
        }
        ToolSupport.rejectUnknown(arguments, ALLOWED_ARGUMENTS);
        String inline = ToolSupport.optionalString(arguments, "audio_base64");
        String uncPath = ToolSupport.optionalString(arguments, "unc_path");
        // Rejects both sources missing and both present. Example: with only unc_path set, the left
        // side is true and the right side is false, so the call continues.
        if ((inline == null) == (uncPath == null)) {
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
        // The hint is checked before any source is read, so a bad language fails without file or
        // decoding work.
        String language = LanguageTags.validate(ToolSupport.optionalString(arguments, "language"));
        byte[] audio;
        if (inline != null) {
            // Inline audio must declare audio/mpeg. For a UNC path, mime_type may be left out, but
            // if it is given it must still be audio/mpeg.
            String mime = ToolSupport.requiredString(arguments, "mime_type");
            if (!"audio/mpeg".equals(mime)) {
                throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
            }
            audio = limits.decodeBase64(inline);
        } else {
            String mime = ToolSupport.optionalString(arguments, "mime_type");
            if (mime != null && !"audio/mpeg".equals(mime)) {
                throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
            }
            // Passing the client id lets path resolution depend on which caller is asking.
            Path source = unc.resolve(uncPath, principal.clientId());
            // maxDecodedBytes is passed as the read limit for the file.
            audio = unc.read(source, limits.maxDecodedBytes());
        }
        if (!Mp3Duration.looksLikeMp3(audio)) {
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
        // This estimate comes from the MP3 bytes and only screens out long input early. The WAV
        // duration is checked again after decoding, so audio longer than the limit never reaches
        // the engine.
        double estimated = Mp3Duration.seconds(audio);
        if (estimated > limits.maxAudioSeconds()) {
            throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
        }
        if (!engine.available()) {
            throw new ToolFailureException(ToolErrorCode.MODEL_UNAVAILABLE);
        }
        if (!decoder.available()) {
            throw new ToolFailureException(ToolErrorCode.MODEL_UNAVAILABLE);
        }
        Path job = null;
        try {
            job = scratch.newJobDirectory();
            // Fixed file names are safe to use because every call gets its own new job directory.
            Path encoded = job.resolve("input.mp3");
            Path pcm = job.resolve("input.wav");
            Files.write(encoded, audio);
            decoder.decode(encoded, pcm, deadline);
            double decodedSeconds = WavInfo.seconds(pcm);
            if (decodedSeconds > limits.maxAudioSeconds()) {
                throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
            }
            String transcript = engine.transcribe(pcm, language, deadline);
            if (transcript == null) {
                throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
            }
            // A transcript that is too long fails the call; it is never truncated.
            if (transcript.length() > limits.maxOutputChars()) {
                throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
            }
            return new Result(transcript);
        } catch (IOException e) {
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        } finally {
            if (audio != null) {
                Arrays.fill(audio, (byte) 0);
            }
            scratch.cleanup(job);
        }
    }
}
