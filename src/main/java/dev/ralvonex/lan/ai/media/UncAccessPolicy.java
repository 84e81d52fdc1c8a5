/*
 * Decides whether a caller may read a file through a UNC path and reads it with size limits. The
 * constructor lowercases and trims the admin share allow-list and each client's root list once, so
 * later checks compare plain lowercase strings. resolve runs normalize first, which checks the
 * path's shape and its share; it then checks that the path lies lexically under one of the
 * caller's roots. Only after those checks does it touch the file system, comparing real paths.
 * read is meant to take the Path that resolve returned.
 */
package dev.ralvonex.lan.ai.media;

import dev.ralvonex.lan.ai.config.LanAiNodeProperties;
import dev.ralvonex.lan.ai.tools.ToolErrorCode;
import dev.ralvonex.lan.ai.tools.ToolFailureException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * UNC access depends on both an admin-wide share allow-list and a subject-specific
 * root scope. An allowed share is not enough: the resolved client root must also
 * contain the requested path lexically and physically.
 */
public final class UncAccessPolicy {
    private static final Set<String> FORBIDDEN_TOKENS = Set.of(".", "..", "~");

    private final boolean enabled;
    private final List<String> allowedShares;
    private final Map<String, List<String>> clientRoots;
    /**
     * Set once from the os.name property; resolve refuses every path on non-Windows hosts, but
     * only after the lexical checks.
     */
    private final boolean windows = System.getProperty("os.name", "")
        .toLowerCase(Locale.ROOT)
        .contains("win");

    public UncAccessPolicy(LanAiNodeProperties.Unc unc) {
        this.enabled = unc.enabled();
        this.allowedShares = normalizeAll(unc.allowedShares());
        // Client ids map to root lists normalized like the share list; a client with no entry gets
        // an empty list, so resolve denies it.
        this.clientRoots = unc.clientShareRoots() == null
            ? Map.of()
            : unc.clientShareRoots().entrySet().stream()
            .collect(Collectors.toUnmodifiableMap(
                Map.Entry::getKey,
                entry -> normalizeAll(entry.getValue())));
    }

    public boolean enabled() {
        return enabled;
    }

    public Path resolve(String uncPath, String clientId) {
        if (!enabled) throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
        String normalized = normalize(uncPath);
        // Check order matters: a malformed or unlisted share fails in normalize before any root is
        // looked at. An out-of-scope path gets ACCESS_DENIED even on a non-Windows host.
        List<String> roots = clientRoots.getOrDefault(clientId, List.of());
        String root = roots.stream()
            .filter(candidate -> under(normalized, candidate))
            .findFirst()
            .orElseThrow(() -> new ToolFailureException(ToolErrorCode.ACCESS_DENIED));
        if (!windows) throw new ToolFailureException(ToolErrorCode.SOURCE_UNAVAILABLE);

        final Path target;
        try { target = Path.of(normalized); }
        catch (RuntimeException failure) { throw new ToolFailureException(ToolErrorCode.INVALID_INPUT); }
        try {
            // NOFOLLOW_LINKS means a link at the target itself is not counted as a regular file,
            // and directories or missing files give SOURCE_UNAVAILABLE.
            if (!Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
                throw new ToolFailureException(ToolErrorCode.SOURCE_UNAVAILABLE);
            }
            // toRealPath resolves both sides on disk, so a directory link inside the root that
            // points elsewhere fails the startsWith check. Path.startsWith compares whole name
            // elements, not characters.
            Path realTarget = target.toRealPath();
            Path realRoot = Path.of(root).toRealPath();
            if (!realTarget.startsWith(realRoot)) throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
            if (Files.isSymbolicLink(target)) {
                throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
            }
            return target;
        } catch (IOException failure) {
            throw new ToolFailureException(ToolErrorCode.SOURCE_UNAVAILABLE);
        }
    }

    public byte[] read(Path target, long maxBytes) {
        try {
            // Zero-length files are refused, and the size check runs before any bytes are read.
            long size = Files.size(target);
            if (size <= 0) throw new ToolFailureException(ToolErrorCode.SOURCE_UNAVAILABLE);
            if (size > maxBytes) throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
            try (InputStream input = Files.newInputStream(target, StandardOpenOption.READ)) {
                // Reads at most maxBytes + 1 bytes, so a file that grew after the size check shows
                // up as too large. The cap below Integer.MAX_VALUE keeps the int cast in range.
                // For example, with maxBytes 10, up to 11 bytes are read.
                byte[] data = input.readNBytes((int) Math.min(maxBytes + 1L, Integer.MAX_VALUE - 8L));
                if (data.length > maxBytes) throw new ToolFailureException(ToolErrorCode.PAYLOAD_TOO_LARGE);
                // A length that differs from the earlier size means the file changed between the
                // two steps.
                if (data.length != size) throw new ToolFailureException(ToolErrorCode.SOURCE_UNAVAILABLE);
                return data;
            }
        } catch (IOException failure) {
            throw new ToolFailureException(ToolErrorCode.SOURCE_UNAVAILABLE);
        }
    }

    private String normalize(String value) {
        if (value == null) throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        String trimmed = value.strip();
        // Needs a leading double backslash and at least five characters, e.g. `\\a\b`.
        if (trimmed.length() < 5 || !trimmed.startsWith("\\\\")) {
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
        if (trimmed.startsWith("\\\\.") || trimmed.startsWith("\\\\?")
            || trimmed.contains("/") || trimmed.indexOf('\0') >= 0) {
            throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
        }
        // Splits after the leading backslashes with limit -1, so a trailing or doubled backslash
        // yields a blank segment, which the loop below rejects. For example, `\\Srv\Media\x.wav`
        // gives the segments Srv, Media and x.wav.
        String[] segments = trimmed.substring(2).split("\\\\", -1);
        if (segments.length < 2 || segments[0].isBlank() || segments[1].isBlank()) {
            throw new ToolFailureException(ToolErrorCode.INVALID_INPUT);
        }
        for (String segment : segments) {
            if (FORBIDDEN_TOKENS.contains(segment) || segment.isBlank()) {
                throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
            }
        }
        // The share root is server plus share in lower case, e.g. `\\srv\media`. A list entry
        // naming only the server, such as `\\srv`, matches every share on that server through the
        // prefix test.
        String shareRoot = ("\\\\" + segments[0] + "\\" + segments[1]).toLowerCase(Locale.ROOT);
        boolean shareAllowed = allowedShares.stream()
            .anyMatch(candidate -> shareRoot.equals(candidate)
                || shareRoot.startsWith(candidate + "\\"));
        if (!shareAllowed) throw new ToolFailureException(ToolErrorCode.ACCESS_DENIED);
        // Returns the trimmed input with its original case; the lowercase form is used only for
        // comparison.
        return trimmed;
    }

    /**
     * Case-insensitive prefix test on a backslash boundary: root `\\srv\media` admits
     * `\\srv\media\a.wav` but not `\\srv\media2\a.wav`.
     */
    private static boolean under(String path, String root) {
        String loweredPath = path.toLowerCase(Locale.ROOT);
        String loweredRoot = root.toLowerCase(Locale.ROOT);
        return loweredPath.equals(loweredRoot) || loweredPath.startsWith(loweredRoot + "\\");
    }

    /**
     * Drops null and blank entries, trims, lowercases and removes one trailing backslash, so
     * `\\SRV\Media\` and `\\srv\media` compare equal.
     */
    private static List<String> normalizeAll(List<String> values) {
        return values == null ? List.of() : values.stream()
            .filter(value -> value != null && !value.isBlank())
            .map(String::strip)
            .map(value -> value.toLowerCase(Locale.ROOT).endsWith("\\")
                ? value.substring(0, value.length() - 1).toLowerCase(Locale.ROOT)
                : value.toLowerCase(Locale.ROOT))
            .toList();
    }
}
