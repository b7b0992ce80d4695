/*
 * Holds one provider's access token, which can only be made through the nested Builder.
 * builder(socialId) fixes the provider id, the with-methods set the token text and the expiry, and
 * build copies all three into final fields. A value never set stays an empty token or an
 * expiration of 0, which AuthUtils.isExpired treats as never expiring.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAccessToken;

/**
 * Immutable token of one social provider.
 */
public class AuthToken implements MRGSAccessToken {

    private final String socialId;
    private final String accessToken;
    private final long expirationDate;

    private AuthToken(Builder builder) {
        this.socialId = builder.socialId;
        this.accessToken = builder.accessToken;
        this.expirationDate = builder.expirationDate;
    }

    public static Builder builder(String socialId) {
        return new Builder(socialId);
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @NonNull
    @Override
    public String toString() {
        // The token text is left out, so logging a token prints only its provider and expiry.
        return "MRGSAccessToken{socialId='" + socialId + "', expirationDate=" + expirationDate + "}";
    }

    public static final class Builder {
        private final String socialId;
        private String accessToken = "";
        private long expirationDate;

        private Builder(String socialId) {
            this.socialId = socialId;
        }

        public Builder withAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder withExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public AuthToken build() {
            return new AuthToken(this);
        }
    }
}
