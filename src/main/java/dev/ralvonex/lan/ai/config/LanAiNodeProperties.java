/*
 * Binds the ralvonex.lan-ai settings into nested immutable records. Only Limits supplies defaults,
 * also when the group is left out, and checks its values. The other groups are bound as written,
 * and keys-file and scratch root are checked later by the configuration beans.
 */
package dev.ralvonex.lan.ai.config;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

@ConfigurationProperties(prefix = "ralvonex.lan-ai")
public record LanAiNodeProperties(Organization org, String keysFile, Network network, @DefaultValue Limits limits, Models models,
                                  Unc unc, Scratch scratch, Maintenance maintenance) {

    public record Organization(String id) {}
    /**
     * allowedHosts entries without a port get :* appended before they reach the MCP security
     * validator, while allowedOrigins are used as written.
     */
    public record Network(List<String> allowedClientCidrs, List<String> trustedProxyCidrs,
                          List<String> allowedHosts, List<String> allowedOrigins, boolean allowLoopbackHttp) {}
    public record Limits(long maxEncodedBytes, long maxDecodedBytes, long maxAudioSeconds, long maxImagePixels,
                         int maxOutputChars, int maxEntities, int requestsPerMinute, int maxConcurrentJobs,
                         int queueDepth, Duration executionDeadline, Duration validationDeadline) {
        public Limits(
                @DefaultValue("8388608") long maxEncodedBytes,
                @DefaultValue("6291456") long maxDecodedBytes,
                @DefaultValue("1800") long maxAudioSeconds,
                @DefaultValue("12000000") long maxImagePixels,
                @DefaultValue("200000") int maxOutputChars,
                @DefaultValue("500") int maxEntities,
                @DefaultValue("30") int requestsPerMinute,
                @DefaultValue("2") int maxConcurrentJobs,
                @DefaultValue("8") int queueDepth,
                @DefaultValue("PT10M") Duration executionDeadline,
                @DefaultValue("PT2M") Duration validationDeadline) {
            // Every value must be strictly positive. A single zero or negative setting, such as
            // queueDepth 0, throws here, so binding fails and the node does not start.
            if (maxEncodedBytes <= 0 || maxDecodedBytes <= 0 || maxAudioSeconds <= 0 || maxImagePixels <= 0
                    || maxOutputChars <= 0 || maxEntities <= 0 || requestsPerMinute <= 0
                    || maxConcurrentJobs <= 0 || queueDepth <= 0 || executionDeadline.isNegative()
                    || executionDeadline.isZero()
                    || validationDeadline.isNegative() || validationDeadline.isZero()) {
                throw new IllegalArgumentException("all LAN AI node limits must be positive and finite");
            }
            // The fields are assigned only after the check, so an instance with an invalid field
            // can never be constructed.
            this.maxEncodedBytes = maxEncodedBytes;
            this.maxDecodedBytes = maxDecodedBytes;
            this.maxAudioSeconds = maxAudioSeconds;
            this.maxImagePixels = maxImagePixels;
            this.maxOutputChars = maxOutputChars;
            this.maxEntities = maxEntities;
            this.requestsPerMinute = requestsPerMinute;
            this.maxConcurrentJobs = maxConcurrentJobs;
            this.queueDepth = queueDepth;
            this.executionDeadline = executionDeadline;
            this.validationDeadline = validationDeadline;
        }
    }
    public record Models(Transcription transcription, Mp3Decoder mp3Decoder, Ocr ocr) {}
    public record Transcription(List<String> command, String binarySha256, Model model) {}
    public record Mp3Decoder(List<String> command, String binarySha256) {}
    public record Ocr(List<String> command, String binarySha256, Model model) {}
    public record Model(String path, String sha256) {}
    /**
     * clientShareRoots maps a string key to a list of share roots, and UncAccessPolicy decides how
     * those entries are matched.
     */
    public record Unc(boolean enabled, List<String> allowedShares,
                      Map<String, List<String>> clientShareRoots) {}
    /**
     * staleJobAge has no default here, and root is required by the scratchWorkspace bean.
     */
    public record Scratch(String root, Duration staleJobAge) {}
    public record Maintenance(boolean failReadinessOnCleanupFailure) {}
}
