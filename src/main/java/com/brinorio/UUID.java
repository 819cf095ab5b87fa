package com.brinorio;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * A 128-bit id. The string form is 32 lower-case hex digits grouped 8-4-4-4-12, for example
 * "0f8fad5b-d9cb-469f-a165-70867728950e"; the byte form is the same 16 bytes in order.
 */
public final class UUID {
    private static final SecureRandom random = new SecureRandom();
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final byte[] bytes;

    private UUID(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * A new random id, marked as version 4 (random) in the usual bits.
     */
    public static UUID create() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        b[6] = (byte) ((b[6] & 0x0f) | 0x40);
        b[8] = (byte) ((b[8] & 0x3f) | 0x80);
        return new UUID(b);
    }

    /**
     * Reads the string form; null gives null. Upper-case digits are accepted and the dashes may be left out;
     * anything else that is not 32 hex digits throws IllegalArgumentException.
     */
    public static UUID from(String text) {
        if (text == null) {
            return null;
        }
        String hex = text.replace("-", "");
        if (hex.length() != 32) {
            throw new IllegalArgumentException("Invalid id: " + text);
        }
        byte[] b = new byte[16];
        for (int i = 0; i < 16; i++) {
            int high = Character.digit(hex.charAt(2 * i), 16);
            int low = Character.digit(hex.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Invalid id: " + text);
            }
            b[i] = (byte) ((high << 4) | low);
        }
        return new UUID(b);
    }

    /**
     * The array must hold exactly 16 bytes; it is copied, so later changes to it do not reach the id.
     */
    public static UUID from(byte[] bytes) {
        if (bytes.length != 16) {
            throw new IllegalArgumentException("An id has 16 bytes, not " + bytes.length);
        }
        return new UUID(bytes.clone());
    }

    /**
     * A fresh copy of the 16 bytes.
     */
    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < 16; i++) {
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            sb.append(HEX[(bytes[i] >> 4) & 0x0f]);
            sb.append(HEX[bytes[i] & 0x0f]);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UUID)) return false;
        return Arrays.equals(bytes, ((UUID) o).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
