/*
 * Reads an image's format and size from its header bytes, without decoding the pixels and without
 * a disk cache. Only PNG and JPEG count as images here; anything else is INVALID_INPUT, and more
 * than maxPixels pixels is PAYLOAD_TOO_LARGE.
 */
package dev.ralvonex.lan.ai.media;

import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

public final class ImageInspection {
    private static final Set<String> FORMATS = Set.of("image/png", "image/jpeg");

    private ImageInspection() {
    }

    public record Dimensions(int width, int height, String format) {
    }

    /**
     * Only the first ImageIO reader that recognizes the header is used, and the format is its
     * provider's first MIME type.
     */
    public static Dimensions inspect(byte[] image, long maxPixels) {
        try (ImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(image))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
            ImageReader reader = readers.next();
            try {
                String format = reader.getOriginatingProvider().getMIMETypes()[0];
                if (!FORMATS.contains(format)) throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
                // Forward-only reading with metadata ignored is enough to get the size of image 0.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                if (width <= 0 || height <= 0) throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
                // The product is taken in long: 50000 × 50000 = 2,500,000,000 is more than the int
                // maximum of 2,147,483,647, and in int it would wrap negative and pass the check.
                if ((long) width * height > maxPixels) {
                    throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
                }
                return new Dimensions(width, height, format);
            } finally {
                // Disposing in finally frees the reader on every path, including the throws above.
                reader.dispose();
            }
        } catch (IOException | RuntimeException e) {
            // ToolFailureException is a RuntimeException, so it lands here. It is rethrown as is,
            // so PAYLOAD_TOO_LARGE is not turned into INVALID_INPUT, while every other read error
            // becomes INVALID_INPUT.
            if (e instanceof ToolFailureException tool) throw tool;
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
    }
}
