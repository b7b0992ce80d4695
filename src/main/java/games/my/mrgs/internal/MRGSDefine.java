package games.my.mrgs.internal;

import androidx.annotation.NonNull;

/**
 * Hidden constants of the SDK and the accessor that turns one into its key.
 */
public final class MRGSDefine {
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "";
    public static final String ENCRIPT_BUFFER = "";
    public static final String SERVER_ENCRYPT = "";

    private MRGSDefine() {
    }

    @NonNull
    public static String show_encript_string(@NonNull String encoded) {
        throw new UnsupportedOperationException("Start");
    }
}
