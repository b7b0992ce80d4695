/*
 * Mutable login result for one provider. The provider id is fixed at construction, while the
 * token, the user and a separate user id start as null and are set through their setters.
 * ServerApiImp sets all three from one session answer. getUserId returns the separate field, not
 * the user's own id, so the two can differ when only one is set.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

/**
 * Login result, filled step by step: the token first, the user once the profile arrives.
 */
public class Credentials implements MRGSCredentials {

    private final String socialId;
    private MRGSAccessToken accessToken;
    private MRGSUser user;
    private String userId;

    public Credentials(String socialId) {
        this.socialId = socialId;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @NonNull
    @Override
    public String toString() {
        // The token is printed through its own toString, which for AuthToken leaves out the token
        // text.
        return "MRGSCredentials{socialId='" + socialId + "', userId='" + userId + "', user=" + user
                + ", accessToken=" + accessToken + "}";
    }
}
