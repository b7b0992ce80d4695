package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;

/**
 * Hidden constants of the SDK and the accessor that turns one into its key.
 */
public final class MRGSDefine {
    // key material (placeholders)
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "\0\0\0\0";
    public static final String ENCRIPT_BUFFER = "\0\0\0\0\0";
    public static final String SERVER_ENCRYPT = "\0\0\0\0\0\0";

    private MRGSDefine() {
    }

    /**
     * The key string of a constant: the MD5 hex of its placeholder bytes, so each constant gives
     * its own fixed key.
     */
    @NonNull
    public static String show_encript_string(@NonNull String encoded) {
        return MRGS.md5(encoded);
    }
}
