// Stand-in for the BlinkUp SDK's Base64 helper (vendor SDK not public).
package com.drarevel.blinkup;

/**
 * Base64 encoding on top of java.util.Base64.
 */
public class Base64 {
    /**
     * Flag: no line breaks in the output.
     */
    private static final int NO_WRAP = 2;

    /**
     * Without NO_WRAP the output is broken into lines of 76 characters.
     */
    public static String encodeToString(byte[] input, int flags) {
        if ((flags & NO_WRAP) != 0) {
            return java.util.Base64.getEncoder().encodeToString(input);
        }
        return java.util.Base64.getMimeEncoder(76, new byte[]{'\n'}).encodeToString(input);
    }
}
