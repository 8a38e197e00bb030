package com.talderix.android.apps.authenticator;

import java.util.Locale;

/**
 * Base32 decoding (RFC 4648 alphabet A-Z, 2-7), as secret keys are written.
 */
public class Base32String {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Decodes the letters of {@code encoded}, in either case, with any trailing '=' padding.
     *
     * @throws DecodingException for a character outside the alphabet
     */
    public static byte[] decode(String encoded) throws DecodingException {
        String text = encoded.toUpperCase(Locale.US).replaceAll("=+$", "");
        byte[] result = new byte[text.length() * 5 / 8];
        int buffer = 0;
        int bitsLeft = 0;
        int next = 0;
        for (char c : text.toCharArray()) {
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new DecodingException("Illegal character: " + c);
            }
            buffer = (buffer << 5) | value;
            bitsLeft += 5;
            if (bitsLeft >= 8) {
                result[next++] = (byte) (buffer >> (bitsLeft - 8));
                bitsLeft -= 8;
            }
        }
        return result;
    }

    public static class DecodingException extends Exception {
        public DecodingException(String message) {
            super(message);
        }
    }
}
