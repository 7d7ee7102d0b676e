/*
 * Encodes bytes as URL-safe Base64 on one line without padding, returning null for null input.
 */
package app.util;

import android.util.Base64;

public final class Base64Utils {


    public static String encodeBase64(byte[] data) {
        if (data == null) {
            return null;
        } else {
            return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
    }
}
