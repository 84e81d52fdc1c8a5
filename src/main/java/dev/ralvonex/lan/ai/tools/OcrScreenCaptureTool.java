/*
 * Runs OCR on one inline PNG or JPEG image for a principal that is allowed to use the tool. Before
 * anything is written to disk it checks permission, argument names and the declared MIME type,
 * decodes the base64 through the media limits, and inspects the image content. The image is then
 * written into a fresh scratch job directory and analysed under the deadline. The engine output is
 * checked for null parts, size and entity types. On every exit, including failures, the decoded
 * bytes are zeroed and the job directory is handed to cleanup.
 */
package dev.ralvonex.lan.ai.tools;

import dev.ralvonex.lan.ai.inference.OcrEngine;
import dev.ralvonex.lan.ai.jobs.ScratchWorkspace;
import dev.ralvonex.lan.ai.media.ImageInspection;
import dev.ralvonex.lan.ai.media.MediaLimits;
import dev.ralvonex.lan.ai.security.ClientPrincipal;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class OcrScreenCaptureTool {
    public record Result(String text, List<OcrEngine.Entity> entities) {
    }
    private static final Set<String> ALLOWED_ARGUMENTS = Set.of("image_base64", "mime_type");
    private static final Set<String> ENTITY_TYPES = Set.of(
            "amount", "currency", "date", "organization", "identifier", "other");

    private final MediaLimits limits;
    private final OcrEngine engine;
    private final ScratchWorkspace scratch;
    private final Duration deadline;

    public OcrScreenCaptureTool(MediaLimits limits, OcrEngine engine,
                                ScratchWorkspace scratch, Duration deadline) {
        this.limits = limits;
        this.engine = engine;
        this.scratch = scratch;
        this.deadline = deadline;
    }

    public Result call(ClientPrincipal principal, Map<String, Object> arguments) {
        if (!principal.mayUseTool(ToolSchemas.OCR_SCREEN_CAPTURE)) {
            throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
        }
        ToolSupport.rejectUnknown(arguments, ALLOWED_ARGUMENTS);
        String encoded = ToolSupport.requiredString(arguments, "image_base64");
        String mime = ToolSupport.requiredString(arguments, "mime_type");
        if (!"image/png".equals(mime) && !"image/jpeg".equals(mime)) {
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
        byte[] image = limits.decodeBase64(encoded);
        ImageInspection.Dimensions dimensions = ImageInspection.inspect(image, limits.maxImagePixels());
        // The format detected from the bytes must equal the declared type, so a JPEG labelled
        // image/png is rejected.
        if (!dimensions.format().equals(mime)) {
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
        if (!engine.available()) {
            throw new ToolFailureException(ToolErrorCode.MODEL_UNAVAILABLE);
        }
        // The variable starts as null so that finally can always call cleanup, even when creating
        // the directory throws.
        Path job = null;
        try {
            job = scratch.newJobDirectory();
            // The file extension follows the MIME type that has already been checked.
            Path file = job.resolve("image." + (mime.equals("image/png") ? "png" : "jpg"));
            Files.write(file, image);
            OcrEngine.OcrOutput output = engine.analyze(file, deadline);
            if (output == null || output.text() == null || output.entities() == null) {
                throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
            }
            // Output that is too large fails the whole call; it is never truncated.
            if (output.text().length() > limits.maxOutputChars()
                    || output.entities().size() > limits.maxEntities()) {
                throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
            }
            for (OcrEngine.Entity entity : output.entities()) {
                // One bad entity fails the call, so no partial entity list is ever returned.
                if (entity == null || !ENTITY_TYPES.contains(entity.type()) || entity.value() == null) {
                    throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
                }
            }
            return new Result(output.text(), List.copyOf(output.entities()));
        } catch (IOException e) {
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        } finally {
            if (image != null) {
                Arrays.fill(image, (byte) 0);
            }
            scratch.cleanup(job);
        }
    }
}
