package games.my.mrgs.authentication;

/**
 * An access token of one social provider. An expiration date of 0 means the token does not expire.
 */
public interface MRGSAccessToken {
    String getSocialId();

    String getAccessToken();

    /**
     * Unix time in seconds.
     */
    long getExpirationDate();
}
