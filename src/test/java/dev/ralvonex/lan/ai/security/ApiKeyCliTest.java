/*
 * Runs the keys command line in process against a keys file inside a nested folder of a JUnit
 * temporary directory, capturing its output as UTF-8 text. The tests check the output and exit
 * codes of provision, list, rotate and revoke, the file's permissions, that the file does not hold
 * the secret, and the usage and error paths. A separately opened ApiKeyStore then shows that the
 * node's store sees the command line's changes to the same file.
 */
package dev.ralvonex.lan.ai.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApiKeyCliTest {
    @TempDir
    Path dir;

    /**
     * Record equality compares both the exit code and the whole output. value() returns the text
     * after "name=" on the first line that starts with it, "keyId=k1" giving "k1", and throws when
     * no line matches.
     */
    private record Run(int code, String out) {
        String value(String name) {
            return out.lines().filter(line -> line.startsWith(name + "=")).findFirst().orElseThrow()
                    .substring(name.length() + 1);
        }
    }

    private Run keys(String... args) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The vault folder does not exist in a fresh temporary directory, so a successful
        // provision shows the parent directories are created.
        String[] all = Stream.concat(Stream.of("keys", "--keys-file", dir.resolve("vault/keys.json").toString()),
                Stream.of(args)).toArray(String[]::new);
        int code = ApiKeyCli.run(all, new PrintStream(out, true, StandardCharsets.UTF_8));
        return new Run(code, out.toString(StandardCharsets.UTF_8));
    }

    @Test
    void provisionListRotateAndRevokeWorkOnTheKeysFile() throws Exception {
        Run provisioned = keys("provision", "--client", "desk-1", "--org", "acme",
                "--tools", "transcribe_audio, ocr_screen_capture");
        assertEquals(0, provisioned.code());
        String keyId = provisioned.value("keyId");
        Path file = dir.resolve("vault/keys.json");
        // Owner read and write only.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        // The secret printed at provisioning is not stored as plain text in the file.
        assertFalse(Files.readString(file).contains(provisioned.value("secret")));
        assertEquals(new Run(0, keyId + " client=desk-1 org=acme tools=transcribe_audio,ocr_screen_capture"
                + " revoked=false\n"), keys("list"));

        Run rotated = keys("rotate", "--key", keyId);
        String newKeyId = rotated.value("keyId");
        // Rotation marks the old key revoked, names its successor with rotatedTo, and copies
        // client, org and tools to the new key, which is listed after it.
        assertEquals(new Run(0, keyId + " client=desk-1 org=acme tools=transcribe_audio,ocr_screen_capture"
                + " revoked=true rotatedTo=" + newKeyId + "\n" + newKeyId + " client=desk-1 org=acme"
                + " tools=transcribe_audio,ocr_screen_capture revoked=false\n"), keys("list"));

        // Revoking twice still exits 0, and only the message changes.
        assertEquals(new Run(0, "revoked\n"), keys("revoke", "--key", newKeyId));
        assertEquals(new Run(0, "already-revoked\n"), keys("revoke", "--key", newKeyId));
    }

    @Test
    void anUnknownCommandPrintsUsageAndMistakesPrintAnError() {
        // An unknown command exits 2 with usage. Missing options and unknown keys exit 1 with one
        // "error:" line.
        Run unknown = keys("delete");
        assertEquals(2, unknown.code());
        assertTrue(unknown.out().startsWith("usage: keys --keys-file <path>"));
        assertEquals(new Run(1, "error: --org is required\n"), keys("provision", "--client", "desk-1"));
        assertEquals(new Run(1, "error: unknown key key-0\n"), keys("revoke", "--key", "key-0"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Without --keys-file the run fails with exit 1 before any command runs.
        assertEquals(1, ApiKeyCli.run(new String[] {"keys", "list"}, new PrintStream(out, true)));
        assertEquals("error: --keys-file is required\n", out.toString());
    }

    @Test
    void theNodesStoreAuthenticatesLiveKeysAndSeesChangesMadeByTheCommandLine() {
        // Opened before the file exists. Authentication then finds no key rather than failing.
        ApiKeyStore node = new ApiKeyStore(dir.resolve("vault/keys.json"));
        assertEquals(Optional.empty(), node.authenticate("anything"));
        Run provisioned = keys("provision", "--client", "desk-1", "--org", "acme", "--tools", "transcribe_audio");
        String keyId = provisioned.value("keyId");
        assertEquals(Optional.of(new ClientPrincipal(keyId, "acme", "desk-1", Set.of("transcribe_audio"))),
                node.authenticate(provisioned.value("secret")));
        // One extra character is enough to reject the secret.
        assertEquals(Optional.empty(), node.authenticate(provisioned.value("secret") + "x"));

        Run rotated = keys("rotate", "--key", keyId);
        // Rotation made by the command line revokes the old secret in the running store.
        assertEquals(Optional.empty(), node.authenticate(provisioned.value("secret")));
        assertEquals(rotated.value("keyId"), node.authenticate(rotated.value("secret")).orElseThrow().keyId());
        // The store's own revoke returns true for a live key, and the key is refused afterwards.
        assertTrue(node.revoke(rotated.value("keyId")));
        assertEquals(Optional.empty(), node.authenticate(rotated.value("secret")));
    }
}
