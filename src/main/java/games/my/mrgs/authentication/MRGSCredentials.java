package games.my.mrgs.authentication;

/**
 * The result of a login: the token, and the user when the profile could be fetched.
 */
public interface MRGSCredentials {
    String getSocialId();

    MRGSAccessToken getAccessToken();

    MRGSUser getUser();

    String getUserId();
}
