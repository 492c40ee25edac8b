package com.ibm.wps.util;

/**
 * Base64 decoding, as the Basic Authorization header needs it.
 */
public class Base64 {

    /**
     * Decodes a Base64 string whose padding character is <code>pad</code>.
     */
    public static byte[] decode(String data, char pad) {
        // Turns every pad character into '='; malformed input throws IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(data.replace(pad, '='));
    }

}
