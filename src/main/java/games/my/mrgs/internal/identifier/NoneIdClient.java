package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The client for a disabled id or a platform without one: it never has an id and is never
 * available.
 */
public final class NoneIdClient implements IdClient {

    private static final Info NONE_INFO = new Info() {
        @Nullable
        @Override
        public String getId() {
            return null;
        }

        @Override
        public boolean isLimitAdTrackingEnabled() {
            return true;
        }

        @NonNull
        @Override
        public String toString() {
            return "NoneIdClient.Info{}";
        }
    };

    @Nullable
    @Override
    public String getId() {
        return null;
    }

    @Override
    public boolean hasId() {
        return false;
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        return false;
    }

    @NonNull
    @Override
    public Info getInfo(@NonNull Context context) {
        return NONE_INFO;
    }
}
