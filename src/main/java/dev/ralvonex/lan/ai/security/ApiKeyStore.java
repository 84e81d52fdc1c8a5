/*
 * The API key store: one JSON file of keys, each with its organization, client, allowed tools,
 * revocation state and the SHA-256 of its secret. Secrets are 32 random bytes, returned once by
 * provision and rotate and never stored. Every call first reloads the file when it has changed
 * on disk, so keys changed by the keys command count at the node's next request; every change
 * writes the whole file to a temporary file that is then moved over the old one. A missing file
 * holds no keys.
 */
package dev.ralvonex.lan.ai.security;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ApiKeyStore {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();

    public record Entry(String keyId, String organizationId, String clientId, List<String> allowedTools,
                        boolean revoked, String rotatedTo) {
    }

    public record ProvisionedKey(String keyId, String secret) {
    }

    /** One key as the file holds it. */
    private record StoredKey(Entry entry, String secretSha256) {
    }

    private record StoredFile(List<StoredKey> keys) {
    }

    private final Path file;
    private List<StoredKey> keys = List.of();
    /** The file's identity, time and size when it was last read, or null while it is missing. */
    private List<Object> loadedVersion;

    public ApiKeyStore(Path file) {
        this.file = file.toAbsolutePath();
    }

    public static ApiKeyStore openOrCreate(Path file) {
        ApiKeyStore store = new ApiKeyStore(file);
        if (!Files.exists(store.file)) store.save(List.of());
        return store;
    }

    public synchronized List<Entry> entries() {
        return reload().stream().map(StoredKey::entry).toList();
    }

    public synchronized ProvisionedKey provision(String organizationId, String clientId, List<String> tools) {
        List<StoredKey> updated = new ArrayList<>(reload());
        ProvisionedKey key = issue(organizationId, clientId, tools, updated);
        save(updated);
        return key;
    }

    public synchronized ProvisionedKey rotate(String keyId) {
        List<StoredKey> updated = new ArrayList<>(reload());
        int index = indexOf(updated, keyId);
        Entry old = updated.get(index).entry();
        ProvisionedKey key = issue(old.organizationId(), old.clientId(), old.allowedTools(), updated);
        markRevoked(updated, index, key.keyId());
        save(updated);
        return key;
    }

    /** Returns true when this call revoked the key, false when it was already revoked. */
    public synchronized boolean revoke(String keyId) {
        List<StoredKey> updated = new ArrayList<>(reload());
        int index = indexOf(updated, keyId);
        Entry old = updated.get(index).entry();
        if (old.revoked()) return false;
        markRevoked(updated, index, old.rotatedTo());
        save(updated);
        return true;
    }

    public synchronized Optional<ClientPrincipal> authenticate(String secret) {
        byte[] presented = sha256(secret).getBytes(StandardCharsets.US_ASCII);
        // Every key is compared in constant time, so the answer time does not tell how close a
        // guess came.
        Optional<StoredKey> match = Optional.empty();
        for (StoredKey key : reload()) {
            if (MessageDigest.isEqual(presented, key.secretSha256().getBytes(StandardCharsets.US_ASCII))) {
                match = Optional.of(key);
            }
        }
        return match.filter(key -> !key.entry().revoked()).map(key -> principal(key.entry()));
    }

    private static ClientPrincipal principal(Entry entry) {
        return new ClientPrincipal(entry.keyId(), entry.organizationId(), entry.clientId(),
                Set.copyOf(entry.allowedTools()));
    }

    private static ProvisionedKey issue(String organizationId, String clientId, List<String> tools,
                                        List<StoredKey> keys) {
        String keyId = "key-" + HexFormat.of().formatHex(randomBytes(8));
        String secret = Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(32));
        Entry entry = new Entry(keyId, organizationId, clientId, List.copyOf(tools), false, null);
        // Builds the principal once so that a key its callers could never use is refused here.
        principal(entry);
        keys.add(new StoredKey(entry, sha256(secret)));
        return new ProvisionedKey(keyId, secret);
    }

    private static void markRevoked(List<StoredKey> keys, int index, String rotatedTo) {
        StoredKey key = keys.get(index);
        Entry old = key.entry();
        keys.set(index, new StoredKey(new Entry(old.keyId(), old.organizationId(), old.clientId(),
                old.allowedTools(), true, rotatedTo), key.secretSha256()));
    }

    private static int indexOf(List<StoredKey> keys, String keyId) {
        for (int index = 0; index < keys.size(); index++) {
            if (keys.get(index).entry().keyId().equals(keyId)) return index;
        }
        throw new IllegalArgumentException("unknown key " + keyId);
    }

    private List<StoredKey> reload() {
        try {
            BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
            List<Object> version = List.of(Objects.toString(attributes.fileKey()),
                    attributes.lastModifiedTime(), attributes.size());
            if (!version.equals(loadedVersion)) {
                keys = List.copyOf(JSON.readValue(file.toFile(), StoredFile.class).keys());
                loadedVersion = version;
            }
        } catch (NoSuchFileException missing) {
            keys = List.of();
            loadedVersion = null;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read key store " + file, e);
        }
        return keys;
    }

    private void save(List<StoredKey> updated) {
        try {
            Files.createDirectories(file.getParent());
            // createTempFile makes the file readable by its owner alone where POSIX permissions
            // exist, and the move keeps them.
            Path temporary = Files.createTempFile(file.getParent(), ".keys", ".tmp");
            try {
                JSON.writerWithDefaultPrettyPrinter().writeValue(temporary.toFile(), new StoredFile(updated));
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(temporary);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write key store " + file, e);
        }
        keys = List.copyOf(updated);
        loadedVersion = null;
    }

    private static byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
