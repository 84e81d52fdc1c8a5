/*
 * Command-line tool for managing the key store. run parses the arguments, opens or creates the
 * store file named by --keys-file, and sends the command to list, provision, rotate or revoke. It
 * returns 0 on success, 2 with usage for an unknown command, and 1 with the message printed for
 * any RuntimeException.
 */
package dev.ralvonex.lan.ai.security;

import java.io.PrintStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ApiKeyCli {

    private ApiKeyCli() {
    }

    public static int run(String[] args, PrintStream out) {
        try {
            Arguments parsed = Arguments.parse(args);
            // --keys-file is read before the command is checked, so a missing file option reports
            // an error (1) even when the command is unknown.
            Path file = Path.of(parsed.required("--keys-file"));
            ApiKeyStore store = ApiKeyStore.openOrCreate(file);
            switch (parsed.command) {
                // list prints no secrets, only ids, scopes and revocation state.
                case "list" -> list(store, out);
                case "provision" -> provision(store, parsed, out);
                case "rotate" -> rotate(store, parsed, out);
                case "revoke" -> revoke(store, parsed, out);
                default -> {
                    usage(out);
                    return 2;
                }
            }
            return 0;
        } catch (RuntimeException failure) {
            out.println("error: " + failure.getMessage());
            return 1;
        }
    }

    private static void list(ApiKeyStore store, PrintStream out) {
        for (ApiKeyStore.Entry entry : store.entries()) {
            out.println(entry.keyId()
                + " client=" + entry.clientId()
                + " org=" + entry.organizationId()
                + " tools=" + String.join(",", entry.allowedTools())
                + " revoked=" + entry.revoked()
                + (entry.rotatedTo() == null ? "" : " rotatedTo=" + entry.rotatedTo()));
        }
    }

    private static void provision(ApiKeyStore store, Arguments parsed, PrintStream out) {
        String client = parsed.required("--client");
        String organization = parsed.required("--org");
        // Splits the tools on commas, trims each one and drops empties, so "a, ,b" becomes [a, b].
        List<String> tools = Arrays.stream(parsed.required("--tools").split(","))
            .map(String::strip)
            .filter(value -> !value.isEmpty())
            .toList();
        ApiKeyStore.ProvisionedKey key = store.provision(organization, client, tools);
        out.println("keyId=" + key.keyId());
        // The plain secret is printed only here and in rotate.
        out.println("secret=" + key.secret());
        out.println("Store the secret in the desktop OS vault now; it cannot be shown again.");
    }

    private static void rotate(ApiKeyStore store, Arguments parsed, PrintStream out) {
        ApiKeyStore.ProvisionedKey key = store.rotate(parsed.required("--key"));
        out.println("keyId=" + key.keyId());
        out.println("secret=" + key.secret());
        out.println(
            "The previous key is revoked. Update the desktop vault and test the connection.");
    }

    private static void revoke(ApiKeyStore store, Arguments parsed, PrintStream out) {
        boolean revoked = store.revoke(parsed.required("--key"));
        // Prints "already-revoked" when the store reports the key was not newly revoked.
        out.println(revoked ? "revoked" : "already-revoked");
    }

    private static void usage(PrintStream out) {
        out.println(
            "usage: keys --keys-file <path> list|provision|rotate|revoke [options]");
        out.println(
            "  provision --client <id> --org <id> --tools <comma-separated tool names>");
        out.println("  rotate --key <keyId>");
        out.println("  revoke --key <keyId>");
    }

    private static final class Arguments {
        private final String command;
        private final List<String> values;

        private Arguments(String command, List<String> values) {
            this.command = command;
            this.values = values;
        }

        /**
         * Takes the first token from index 1 on that is neither an option nor an option's value
         * as the command, so "keys --keys-file F list" names list, and treats the other tokens
         * as option tokens. Index 0 is never read, and without such a token the command is empty,
         * which leads to usage.
         */
        static Arguments parse(String[] args) {
            List<String> values = new ArrayList<>();
            String command = "";
            for (int index = 1; index < args.length; index++) {
                boolean option = args[index].startsWith("--") || args[index - 1].startsWith("--");
                if (command.isEmpty() && !option) command = args[index];
                else values.add(args[index]);
            }
            return new Arguments(command, values);
        }

        String required(String name) {
            // Stops one before the end, so a flag given as the last token has no value and counts
            // as missing. When a flag repeats, the first value wins.
            for (int index = 0; index < values.size() - 1; index++) {
                if (values.get(index).equals(name)) {
                    return values.get(index + 1);
                }
            }
            throw new IllegalArgumentException(name + " is required");
        }
    }
}
