// Stand-in for the consent platform's FormError (com.google.android.ump), which no registry here
// serves: not the real SDK. Holds the code and message it is given.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }
}
