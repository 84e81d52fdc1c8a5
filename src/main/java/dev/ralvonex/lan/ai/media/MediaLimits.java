/*
 * The media limits that both tools apply, taken from the configured ralvonex.lan-ai.limits.
 * decodeBase64 checks the encoded text against maxEncodedBytes before decoding and the decoded
 * bytes against maxDecodedBytes after it; malformed or empty input is INVALID_INPUT.
 */
package dev.ralvonex.lan.ai.media;

import dev.ralvonex.lan.ai.config.LanAiNodeProperties;
import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.util.Base64;

public record MediaLimits(long maxEncodedBytes, long maxDecodedBytes, long maxAudioSeconds, long maxImagePixels,
                          int maxOutputChars, int maxEntities) {

    public static MediaLimits from(LanAiNodeProperties properties) {
        LanAiNodeProperties.Limits limits = properties.limits();
        return new MediaLimits(limits.maxEncodedBytes(), limits.maxDecodedBytes(), limits.maxAudioSeconds(),
                limits.maxImagePixels(), limits.maxOutputChars(), limits.maxEntities());
    }

    public byte[] decodeBase64(String encoded) {
        if (encoded.length() > maxEncodedBytes) throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
        byte[] decoded;
        try {
            decoded = Base64.getDecoder().decode(encoded);
        } catch (IllegalArgumentException malformed) {
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
        if (decoded.length == 0) throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        if (decoded.length > maxDecodedBytes) throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
        return decoded;
    }
}
