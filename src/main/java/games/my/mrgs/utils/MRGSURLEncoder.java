/*
 * URL-encodes text as UTF-8 form data through the standard encoder, returning an empty string for
 * null instead of failing.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class MRGSURLEncoder {

    private MRGSURLEncoder() {
    }

    /**
     * URL-encodes with UTF-8; null becomes "".
     */
    @NonNull
    public static String encodeUTF8(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
