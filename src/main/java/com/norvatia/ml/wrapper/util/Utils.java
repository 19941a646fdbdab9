/*
 * Static helpers for Redis key names, empty-string checks and standard Base64 with padding.
 */
package com.norvatia.ml.wrapper.util;

import java.util.Base64;

public class Utils {

    private static final String KEY_SEPARATOR = ":";

    private Utils() {
    }

    /**
     * Joins the parts into one Redis key name, e.g. ("model", "tag1") gives "model:tag1".
     */
    public static String getHashCaseString(String... parts) {
        // No parts give an empty string, and a null part appears as "null".
        return String.join(KEY_SEPARATOR, parts);
    }

    public static boolean hasValue(String value) {
        return value != null && !value.isEmpty();
    }

    public static String getEncodedByteString(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] getDecodedByteArray(String value) {
        // Input that is not valid Base64 throws IllegalArgumentException.
        return Base64.getDecoder().decode(value);
    }
}
