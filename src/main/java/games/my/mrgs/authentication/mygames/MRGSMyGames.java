package games.my.mrgs.authentication.mygames;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * MyGames account support. Until the authentication module finds MyGames params it has no
 * session: the token and the user are null, and the other calls report an error.
 */
public abstract class MRGSMyGames {

    private static final MRGSMyGames INSTANCE = new MyGamesWrapper();

    @NonNull
    public static MRGSMyGames getInstance() {
        return INSTANCE;
    }

    public abstract void setHideBrandOccurrences(boolean hide);

    @Nullable
    public abstract MRGSAccessToken getAccessToken();

    @Nullable
    public abstract MRGSUser getCurrentUser();

    /**
     * Opens the MyGames Hub in the browser, at the page when one is given.
     */
    public abstract void openHub(@Nullable MRGSMyGamesHubPage page, @Nullable String placement);

    /**
     * True when the user has a MyGames email subscription.
     */
    public abstract void isSubscribed(@NonNull BiConsumer<Boolean, MRGSError> callback);

    /**
     * Subscribes to MyGames email; the callback gets null on success.
     */
    public abstract void subscribe(@NonNull Activity activity, @Nullable String email, @Nullable Consumer<MRGSError> callback);
}
