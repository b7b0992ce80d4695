/*
 * Holds one provider's user profile, which can only be made through the nested Builder.
 * builder(userId, socialId) fixes the two ids, the with-methods set the names and the avatar, and
 * build copies the five values into final fields. ServerApiImp fills it from the MyGames session
 * answer.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSUser;

/**
 * Immutable user profile of one social provider; missing values stay empty strings.
 */
public class AuthUser implements MRGSUser {

    private final String userId;
    private final String socialId;
    private final String firstName;
    private final String lastName;
    private final String avatarUrl;

    private AuthUser(Builder builder) {
        this.userId = builder.userId;
        this.socialId = builder.socialId;
        this.firstName = builder.firstName;
        this.lastName = builder.lastName;
        this.avatarUrl = builder.avatarUrl;
    }

    /**
     * Neither id is checked, so a null userId or socialId is kept as given.
     */
    public static Builder builder(String userId, String socialId) {
        return new Builder(userId, socialId);
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @NonNull
    @Override
    public String toString() {
        // Unlike AuthToken's string, this one prints every field, the avatar address included.
        return "MRGSUser{socialId='" + socialId + "', userId='" + userId + "', firstName='" + firstName
                + "', lastName='" + lastName + "', avatarUrl='" + avatarUrl + "'}";
    }

    public static final class Builder {
        private final String userId;
        private final String socialId;
        /**
         * These defaults give the empty strings the class comment describes, but a with-method
         * given null stores null, since no method here checks its argument.
         */
        private String firstName = "";
        private String lastName = "";
        private String avatarUrl = "";

        private Builder(String userId, String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        public Builder withFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder withLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder withAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public AuthUser build() {
            return new AuthUser(this);
        }
    }
}
