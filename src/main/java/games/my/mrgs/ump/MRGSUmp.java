package games.my.mrgs.ump;

import android.app.Activity;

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
     * Starts consent collection for the activity after MRGService.start: asks the consent platform,
     * shows its form when consent is required and reports to the listener. Debug settings are
     * optional.
     */
    public abstract void initialize(@NonNull Activity activity, @Nullable MRGSUmpConsentDebugSettings debugSettings);

    /**
     * Why consent initialization was skipped.
     */
    public enum InitializationSkipReason {
        /** initialize was called before MRGService.start. */
        SDK_NOT_INITIALIZED
    }

    private static final class Holder {
        static final MRGSUmp INSTANCE = new MRGSUmpImpl();
    }
}
