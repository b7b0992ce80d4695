/*
 * Defines the contract that each social provider's sign-in implements, keyed by getSocialId. Login
 * comes in four overloads, with or without an activity and with or without scopes, and each
 * reports to an MRGSLoginCallback. Reading the token, the login state, the current user and
 * avatars each answers through its own callback type, and login state is also offered as a plain
 * boolean. Achievements and leaderboards may be null for a provider.
 */
package games.my.mrgs.authentication;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Sign-in through one social provider, identified by getSocialId().
 */
public interface MRGSAuthentication {

    void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    @NonNull
    String getSocialId();

    void isLoggedIn(BiConsumer<Boolean, MRGSError> callback);

    boolean isLoggedIn();

    void login(Activity activity, MRGSLoginCallback callback);

    void login(Activity activity, List<String> scopes, MRGSLoginCallback callback);

    void login(MRGSLoginCallback callback);

    void login(List<String> scopes, MRGSLoginCallback callback);

    void logout();

    void getCurrentUser(UserCallback callback);

    /**
     * The width and height arguments are given in addition to the plain overload below.
     */
    void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback);

    void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback);

    @Nullable
    MRGSAchievements getAchievements();

    @Nullable
    MRGSLeaderBoards getLeaderBoards();

    void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener);

    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    interface OnExternalLogoutListener {
        void onExternalLogout();
    }
}
