package games.my.mrgs.authentication.mygames;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

/**
 * MyGames account support. Until the authentication module finds MyGames params it has no
 * session: the token and the user are null.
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
}
