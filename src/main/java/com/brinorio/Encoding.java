package com.brinorio;

/**
 * Byte encodings that do not depend on the platform's own helpers.
 */
public class Encoding {
    private static final char[] BASE64 =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Standard Base64 with '=' padding and no line breaks, for example "abc" gives "YWJj" and
     * "ab" gives "YWI=".
     */
    public static String base64Encode(byte[] data) {
        StringBuilder sb = new StringBuilder((data.length + 2) / 3 * 4);
        for (int i = 0; i < data.length; i += 3) {
            int n = (data[i] & 0xff) << 16;
            if (i + 1 < data.length) n |= (data[i + 1] & 0xff) << 8;
            if (i + 2 < data.length) n |= data[i + 2] & 0xff;
            sb.append(BASE64[(n >> 18) & 0x3f]);
            sb.append(BASE64[(n >> 12) & 0x3f]);
            sb.append(i + 1 < data.length ? BASE64[(n >> 6) & 0x3f] : '=');
            sb.append(i + 2 < data.length ? BASE64[n & 0x3f] : '=');
        }
        return sb.toString();
    }
}
