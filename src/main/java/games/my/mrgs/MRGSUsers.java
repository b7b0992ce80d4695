package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSUsersImpl;
import games.my.mrgs.utils.optional.Optional;

public abstract class MRGSUsers {

    @NonNull
    public static MRGSUsers getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The id of the current user set by the app, or null when there is none.
     */
    @Nullable
    public abstract String getCurrentUserId();

    @NonNull
    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(getCurrentUserId());
    }

    @Nullable
    public abstract String getNickname();

    /**
     * Makes the user current; null means no user is logged in.
     */
    public abstract void setUserId(@Nullable String userId);

    public abstract void setNickname(@Nullable String nickname);

    private static final class Holder {
        static final MRGSUsers INSTANCE = new MRGSUsersImpl();
    }
}
