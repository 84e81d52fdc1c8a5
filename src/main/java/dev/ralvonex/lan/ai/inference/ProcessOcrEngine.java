/*
 * Runs an external OCR command on an image and parses its stdout as JSON into text plus entities.
 * The constructor fixes availability by passing the executable and the model file, each with its
 * configured sha256 value, to BoundedProcessRunner.verify. analyze refuses to run without that,
 * substitutes {image} and {model} into the command, and maps a non-zero exit or malformed output
 * to PROCESSING_FAILED.
 */
package dev.ralvonex.lan.ai.inference;

import com.fasterxml.jackson.databind.ObjectMapper;

import dev.ralvonex.lan.ai.config.LanAiNodeProperties;
import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class ProcessOcrEngine implements OcrEngine {
    private static final ObjectMapper JSON = new ObjectMapper();

    private final List<String> command;
    private final String modelPath;
    private final boolean available;

    public ProcessOcrEngine(LanAiNodeProperties.Ocr settings) {
        this.command = settings.command() == null
                ? List.of()
                : List.copyOf(settings.command());
        this.modelPath = settings.model().path();
        this.available = verify(settings);
    }

    /**
     * Both files must pass. A blank model path fails only after the binary check, and any thrown
     * IOException or runtime exception also yields false.
     */
    private static boolean verify(LanAiNodeProperties.Ocr settings) {
        try {
            if (settings.command() == null || settings.command().isEmpty()) return false;
            BoundedProcessRunner.verify(
                    Path.of(settings.command().get(0)),
                    settings.binarySha256());
            if (settings.model().path().isBlank()) return false;
            BoundedProcessRunner.verify(
                    Path.of(settings.model().path()),
                    settings.model().sha256());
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
    public OcrOutput analyze(Path imageFile, Duration deadline) {
        if (!available) throw new ToolFailureException(ToolErrorCode.MODEL_UNAVAILABLE);
        List<String> arguments = new ArrayList<>();
        for (String part : command) {
            arguments.add(part
                    .replace("{image}", imageFile.toString())
                    .replace("{model}", modelPath));
        }
        // The image's own directory is the working directory for the process.
        BoundedProcessRunner.Result result = BoundedProcessRunner.run(
                arguments,
                imageFile.getParent(),
                deadline,
                4 * 1024 * 1024);
        if (result.exitCode() != 0) {
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        }
        return parse(result.stdout());
    }

    /**
     * Expects an object with a string "text" and an optional "entities" array of objects, each
     * holding a string "type" and a string "value". For
     * {"text":"abc","entities":[{"type":"t","value":"v"}]} the result is text "abc" with one
     * entity (t, v); when "entities" is absent the list is empty.
     */
    static OcrOutput parse(String document) {
        try {
            Map<?, ?> root = JSON.readValue(document, Map.class);
            Object text = root.get("text");
            if (!(text instanceof String textValue)) {
                throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
            }
            List<Entity> entities = new ArrayList<>();
            Object rawEntities = root.get("entities");
            // Any "entities" value that is neither an array nor null, such as a string, is
            // rejected below instead of being ignored.
            if (rawEntities instanceof List<?> list) {
                for (Object item : list) {
                    if (!(item instanceof Map<?, ?> object)) {
                        throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
                    }
                    Object type = object.get("type");
                    Object value = object.get("value");
                    if (!(type instanceof String typeValue) || !(value instanceof String valueText)) {
                        throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
                    }
                    entities.add(new Entity(typeValue, valueText));
                }
            } else if (rawEntities != null) {
                throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
            }
            return new OcrOutput(textValue, entities);
        } catch (IOException | RuntimeException e) {
            // Jackson parse errors arrive as IOException, and a literal JSON null makes root null
            // so root.get throws; both become PROCESSING_FAILED. Failures already raised above
            // pass through unchanged.
            if (e instanceof ToolFailureException tool) throw tool;
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        }
    }
}
