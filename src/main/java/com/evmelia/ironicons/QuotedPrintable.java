package com.evmelia.ironicons;

import java.io.ByteArrayOutputStream;

public class QuotedPrintable {

    private static final byte ESCAPE_CHAR = '=';

    /**
     * Decodes an array quoted-printable characters into an array of original bytes.
     * Escaped characters are converted back to their original representation.
     * Soft line breaks ("=\r\n") are dropped.
     *
     * @param bytes array of quoted-printable characters
     * @return array of original bytes,
     *         null if quoted-printable decoding is unsuccessful.
     *
     */
    public static final byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b == ESCAPE_CHAR) {
                int next = i + 1;
                try {
                    // A soft line break "=" then CR LF is skipped; after CR without LF the index
                    // has moved two places yet the hex digits are still read from after the "=".
                    if ('\r' == (char) bytes[next]) {
                        i += 2;
                        if ('\n' == (char) bytes[i]) continue;
                    }

                    // Both following bytes must be hex digits, either case, or the whole input is
                    // rejected with null.
                    int u = Character.digit((char) bytes[next], 16);
                    int l = Character.digit((char) bytes[++next], 16);
                    if (u == -1 || l == -1) {
                        return null;
                    }
                    // Two hex digits give one byte; "=3D" gives 3 times 16 plus 13, which is 61.
                    buffer.write((char) ((u << 4) + l));
                    i = next;
                } catch (ArrayIndexOutOfBoundsException e) {
                    return null;
                }
            } else {
                buffer.write(b);
            }
        }
        return buffer.toByteArray();
    }
}
