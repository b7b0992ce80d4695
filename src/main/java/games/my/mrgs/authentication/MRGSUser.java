package games.my.mrgs.authentication;

/**
 * A user profile of one social provider. Missing values are empty strings.
 */
public interface MRGSUser {
    String getSocialId();

    String getUserId();

    String getFirstName();

    String getLastName();

    String getAvatarUrl();
}
