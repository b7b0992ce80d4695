package games.my.mrgs.internal.api.exceptions;

import androidx.annotation.Nullable;

/**
 * An unsuccessful HTTP response: the status code and the server's error message.
 */
public class MRGSHttpException extends Exception {
    private final int code;

    public MRGSHttpException(int code, @Nullable String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
