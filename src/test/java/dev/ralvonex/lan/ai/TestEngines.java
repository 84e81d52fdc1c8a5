/*
 * Test helper: the engine settings that start-node.sh passes (Debian's mpg123, pocketsphinx and
 * the tesseract stand-in in stubs/), binding of settings into LanAiNodeProperties, and the
 * fixtures under src/test/resources/fixtures.
 */
package dev.ralvonex.lan.ai;

import dev.ralvonex.lan.ai.config.LanAiNodeProperties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.ConfigurationPropertySource;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;
import org.springframework.boot.env.YamlPropertySourceLoader;
import org.springframework.core.env.PropertySource;
import org.springframework.core.io.ClassPathResource;

/**
 * Static helpers only. The private constructor keeps the class from being instantiated.
 */
public final class TestEngines {
    /**
     * Prefix of every engine and model setting built below.
     */
    private static final String MODELS = "ralvonex.lan-ai.models.";
    private static final String SPHINX_MODEL = "/usr/share/pocketsphinx/model/en-us/en-us.lm.bin";
    private static final String OCR_MODEL = "/usr/share/tesseract-ocr/5/tessdata/eng.traineddata";
    /**
     * The relative path is resolved against the working directory once, at class load, so the
     * command keeps pointing at the same file wherever the node runs it.
     */
    private static final String OCR_STUB = Path.of("stubs/ocr-tesseract").toAbsolutePath().toString();

    private TestEngines() {
    }

    /**
     * Returns a fresh mutable map on every call, so properties() can write overrides into it.
     * Every call rereads and hashes each binary and model file, so the configured hashes always
     * match the files on this machine. A missing file ends in an IllegalStateException from
     * sha256.
     */
    public static Map<String, String> settings() {
        Map<String, String> settings = new HashMap<>();
        settings.put(MODELS + "mp3-decoder.command", "/usr/bin/mpg123,-q,-m,-r,16000,-w,{output},{input}");
        settings.put(MODELS + "mp3-decoder.binary-sha256", sha256("/usr/bin/mpg123"));
        settings.put(MODELS + "transcription.command",
                "/usr/bin/pocketsphinx_continuous,-infile,{input},-lm," + SPHINX_MODEL + ",-logfn,/dev/null");
        settings.put(MODELS + "transcription.binary-sha256", sha256("/usr/bin/pocketsphinx_continuous"));
        settings.put(MODELS + "transcription.model.path", SPHINX_MODEL);
        settings.put(MODELS + "transcription.model.sha256", sha256(SPHINX_MODEL));
        settings.put(MODELS + "ocr.command", OCR_STUB + ",{image},{model}");
        settings.put(MODELS + "ocr.binary-sha256", sha256(OCR_STUB));
        settings.put(MODELS + "ocr.model.path", OCR_MODEL);
        settings.put(MODELS + "ocr.model.sha256", sha256(OCR_MODEL));
        return settings;
    }

    /**
     * Binds settings, given without the ralvonex.lan-ai. prefix, over the engine settings and
     * then application.yml, as the node does.
     */
    public static LanAiNodeProperties properties(Map<String, String> overrides) {
        // Overrides are written over the engine settings after the full prefix is added:
        // "limits.max-image-pixels" becomes "ralvonex.lan-ai.limits.max-image-pixels".
        Map<String, String> settings = settings();
        overrides.forEach((key, value) -> settings.put("ralvonex.lan-ai." + key, value));
        try {
            // Only the first YAML document of application.yml is used.
            PropertySource<?> yml = new YamlPropertySourceLoader()
                    .load("application.yml", new ClassPathResource("application.yml")).get(0);
            // The map source comes first, so its values win over application.yml. get() throws
            // when nothing binds under the prefix.
            return new Binder(new MapConfigurationPropertySource(settings), ConfigurationPropertySource.from(yml))
                    .bind("ralvonex.lan-ai", LanAiNodeProperties.class).get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static byte[] fixture(String name) {
        // Fixtures are read from the classpath under /fixtures, and the stream is closed after all
        // of its bytes are read.
        try (InputStream input = TestEngines.class.getResourceAsStream("/fixtures/" + name)) {
            return input.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String sha256(String file) {
        try {
            // The whole file is read into memory, and its SHA-256 digest is returned as 64
            // lowercase hex characters.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Path.of(file))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
