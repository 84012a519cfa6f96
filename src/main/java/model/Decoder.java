package model;

import android.util.Base64;

/**
 * Decodes Base64 text with the given android.util.Base64 flags.
 */
public class Decoder {
    /**
     * Throws IllegalArgumentException when the text is not valid Base64 under these flags.
     */
    public byte[] decode(String text, int flags) {
        return Base64.decode(text, flags);
    }
}
