/*
 * Works out the playing time in seconds of a RIFF/WAVE file from its byte rate and the size of its
 * data chunk. Reading the file, a bad header, a chunk walk that finds no usable fmt or data chunk,
 * and any I/O failure all end in PROCESSING_FAILED.
 */
package dev.ralvonex.lan.ai.media;

import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public final class WavInfo {
    private WavInfo() {}

    public static double seconds(Path wav) {
        try {
            byte[] bytes = Files.readAllBytes(wav);
            if (bytes.length < 44) throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
            ByteBuffer buffer = ByteBuffer.wrap(bytes)
                .order(ByteOrder.LITTLE_ENDIAN);
            if (!"RIFF".equals(ascii(bytes, 0)) || !"WAVE".equals(ascii(bytes, 8))) {
                throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
            }
            long byteRate = 0;
            long dataSize = 0;
            int offset = 12;
            // Walks the chunks from offset 12 and stops at the first data chunk. A fmt chunk must
            // come before it, or byteRate stays 0 and the call fails.
            while (offset + 8 <= bytes.length) {
                String chunk = ascii(bytes, offset);
                // Sizes are read as signed ints, so sizes of 2^31 bytes or more read as negative
                // and are rejected.
                int size = buffer.getInt(offset + 4);
                if (size < 0) throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
                if ("fmt ".equals(chunk) && offset + 8 + 16 <= bytes.length) {
                    // The byte rate sits 8 bytes into the fmt body, after format, channels and
                    // sample rate, and is masked to read it as unsigned.
                    byteRate = buffer.getInt(offset + 16) & 0xffffffffL;
                } else if ("data".equals(chunk)) {
                    dataSize = size;
                    break;
                }
                // Odd-sized chunks are followed by one pad byte, so a 7-byte chunk advances the
                // offset by 16.
                offset += 8 + size + (size % 2);
            }
            if (byteRate <= 0L || dataSize <= 0L) {
                throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
            }
            // For example, a 176400-byte data chunk at 176400 bytes per second gives 1.0.
            return dataSize / (double) byteRate;
        } catch (IOException failure) {
            throw new ToolFailureException(ToolErrorCode.PROCESSING_FAILED);
        }
    }

    private static String ascii(byte[] data, int offset) {
        return new String(data, offset, 4, StandardCharsets.US_ASCII);
    }
}
