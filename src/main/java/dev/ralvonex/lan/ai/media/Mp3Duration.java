/*
 * Looks at raw MPEG audio bytes: looksLikeMp3 accepts an ID3v2 tag or an MPEG audio frame header
 * at the start, and seconds adds up the playing time of the frames after any ID3v2 tag, walking
 * from one frame header to the next and stepping one byte at a time over anything that is not a
 * frame header.
 */
package dev.ralvonex.lan.ai.media;

public final class Mp3Duration {
    /** Bit rates in kbit/s by bit-rate index, for MPEG-1 layers I to III, then MPEG-2/2.5. */
    private static final int[][] BITRATES = {
        {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},
        {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},
        {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},
        {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},
    };
    private static final int[] MPEG1_SAMPLE_RATES = {44100, 48000, 32000};

    private Mp3Duration() {
    }

    public static boolean looksLikeMp3(byte[] data) {
        return hasId3Tag(data) || frame(data, 0) != null;
    }

    public static double seconds(byte[] data) {
        int offset = 0;
        if (hasId3Tag(data)) {
            // The tag size is a syncsafe integer (7 bits a byte) after the 10-byte header; a
            // footer flag adds another 10 bytes.
            int size = ((data[6] & 0x7f) << 21) | ((data[7] & 0x7f) << 14) | ((data[8] & 0x7f) << 7) | (data[9] & 0x7f);
            offset = 10 + size + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        double seconds = 0;
        while (offset + 4 <= data.length) {
            Frame frame = frame(data, offset);
            if (frame == null) {
                offset++;
                continue;
            }
            seconds += frame.samples() / (double) frame.sampleRate();
            offset += frame.length();
        }
        return seconds;
    }

    private static boolean hasId3Tag(byte[] data) {
        return data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3';
    }

    private record Frame(int length, int samples, int sampleRate) {
    }

    /**
     * Parses the 4-byte header at offset, or returns null when it is not a usable frame header:
     * no 11-bit sync, a reserved version or layer, a free or bad bit rate, or a reserved rate.
     */
    private static Frame frame(byte[] data, int offset) {
        if (offset + 4 > data.length) return null;
        int b1 = data[offset + 1] & 0xff;
        int b2 = data[offset + 2] & 0xff;
        if ((data[offset] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) return null;
        int version = (b1 >> 3) & 3;   // 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
        int layer = 4 - ((b1 >> 1) & 3); // 1, 2, 3; 4 means reserved
        int bitrateIndex = b2 >> 4;
        int rateIndex = (b2 >> 2) & 3;
        if (version == 1 || layer == 4 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) return null;
        boolean mpeg1 = version == 3;
        int bitrate = 1000 * BITRATES[mpeg1 ? layer - 1 : (layer == 1 ? 3 : 4)][bitrateIndex];
        int sampleRate = MPEG1_SAMPLE_RATES[rateIndex] / (mpeg1 ? 1 : version == 2 ? 2 : 4);
        int padding = (b2 >> 1) & 1;
        int samples = layer == 1 ? 384 : layer == 3 && !mpeg1 ? 576 : 1152;
        // Layer I counts in 4-byte slots, layers II and III in bytes.
        int length = layer == 1
                ? (12 * bitrate / sampleRate + padding) * 4
                : samples / 8 * bitrate / sampleRate + padding;
        return new Frame(length, samples, sampleRate);
    }
}
