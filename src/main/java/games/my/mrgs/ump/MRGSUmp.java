package games.my.mrgs.ump;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.ump.internal.MRGSUmpImpl;

/**
 * Consent collection through the user messaging platform.
 */
public abstract class MRGSUmp {

    @NonNull
    public static MRGSUmp getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The listener gets the flow's events on the UI thread, also those that came before it was set
     * (errors aside).
     */
    public abstract void setListener(@Nullable MRGSUmpListener listener);

    /**
     * Why consent initialization was skipped.
     */
    public enum InitializationSkipReason {
    }

    private static final class Holder {
        static final MRGSUmp INSTANCE = new MRGSUmpImpl();
    }
}
