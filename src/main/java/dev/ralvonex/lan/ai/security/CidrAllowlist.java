/*
 * Holds a list of CIDR blocks built from config entries and tells whether an address falls inside
 * any of them. Every entry is parsed and masked in the constructor, so a bad entry fails at
 * start-up with IllegalArgumentException. Each later check masks the candidate address and
 * compares bytes. literalAddress is shared by both paths and accepts only literal IPv4 or IPv6
 * text.
 */
package dev.ralvonex.lan.ai.security;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class CidrAllowlist {
    private static final Pattern IPV4 = Pattern.compile("\\d{1,3}(\\.\\d{1,3}){3}");

    private final List<Block> blocks;

    public CidrAllowlist(List<String> configured) {
        List<Block> parsed = new ArrayList<>();
        // A null config gives an empty list; isEmpty then reports true, and contains always
        // returns false.
        for (String entry : configured == null ? List.<String>of() : configured) {
            parsed.add(Block.parse(entry));
        }
        this.blocks = List.copyOf(parsed);
    }

    public boolean isEmpty() {
        return blocks.isEmpty();
    }

    public boolean contains(InetAddress address) {
        if (address == null) return false;
        for (Block block : blocks) {
            if (block.contains(address)) return true;
        }
        return false;
    }

    /**
     * Text that is not a literal address never matches.
     */
    public boolean contains(String literal) {
        InetAddress address = literalAddress(literal);
        return address != null && contains(address);
    }

    public static InetAddress literalAddress(String value) {
        if (value == null || value.isBlank()) return null;
        String candidate = value.strip();
        // Brackets are removed so "[::1]" parses like "::1".
        if (candidate.startsWith("[") && candidate.endsWith("]")) {
            candidate = candidate.substring(1, candidate.length() - 1);
        }
        // Only dotted-quad text or text with a colon reaches getByName, so plain hostnames return
        // null here. A dotted quad with octets above 255 makes getByName fail, and the method then
        // returns null.
        boolean ipv4 = IPV4.matcher(candidate).matches();
        boolean ipv6 = candidate.contains(":");
        if (!ipv4 && !ipv6) return null;
        try {
            return InetAddress.getByName(candidate);
        } catch (UnknownHostException failure) {
            return null;
        }
    }

    private record Block(byte[] network, int prefix) {
        static Block parse(String entry) {
            if (entry == null || entry.isBlank()) {
                throw new IllegalArgumentException("empty CIDR entry");
            }
            String value = entry.strip();
            int slash = value.indexOf('/');
            String addressPart = slash < 0 ? value : value.substring(0, slash);
            InetAddress address = literalAddress(addressPart);
            if (address == null) {
                throw new IllegalArgumentException("CIDR entry must be a literal address");
            }
            byte[] bytes = address.getAddress();
            int maximum = bytes.length * 8;
            int prefix = maximum;
            if (slash >= 0) {
                try {
                    prefix = Integer.parseInt(value.substring(slash + 1));
                } catch (NumberFormatException failure) {
                    throw new IllegalArgumentException("invalid CIDR prefix", failure);
                }
            }
            if (prefix < 0 || prefix > maximum) {
                throw new IllegalArgumentException("CIDR prefix out of range");
            }
            // The network is stored masked, so contains only has to mask the candidate and compare
            // bytes.
            return new Block(mask(bytes, prefix), prefix);
        }

        boolean contains(InetAddress address) {
            byte[] bytes = address.getAddress();
            // IPv4 and IPv6 addresses have different byte lengths and never match each other's
            // blocks.
            if (bytes.length != network.length) return false;
            byte[] masked = mask(bytes, prefix);
            for (int index = 0; index < bytes.length; index++) {
                if (masked[index] != network[index]) return false;
            }
            return true;
        }

        private static byte[] mask(byte[] value, int prefix) {
            byte[] result = value.clone();
            for (int index = 0; index < result.length; index++) {
                // Bits kept per byte: for prefix 20, bytes 0 and 1 keep 8 bits, byte 2 keeps 4
                // (mask 0xf0) and byte 3 keeps none.
                int bitsInByte = Math.min(8, Math.max(0, prefix - (index * 8)));
                int mask = bitsInByte == 0 ? 0 : (0xff << (8 - bitsInByte)) & 0xff;
                result[index] &= mask;
            }
            return result;
        }
    }
}
