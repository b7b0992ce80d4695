/*
 * Pairs each authentication error with a fixed numeric code and a message; AuthErrors builds
 * MRGSError values from these.
 */
package games.my.mrgs.authentication;

/**
 * Codes and texts of the authentication errors.
 */
public enum MRGSAuthenticationError {
    /**
     * Codes run from 1 to 4; changing one changes the code callers receive in MRGSError.
     */
    NOT_AVAILABLE(1, "Authentication is not available."),
    NOT_LOGGED_IN(2, "User is not logged in."),
    CANCELED(3, "Canceled by user."),
    API_ERROR(4, "Authentication API error.");

    private final int code;
    private final String description;

    MRGSAuthenticationError(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
