package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;

public abstract class MRGService {

    private static volatile Context appContext;

    @NonNull
    public static MRGService getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * The application context, or null until the SDK or a component of it has set one.
     */
    public static Context getAppContext() {
        return appContext;
    }

    protected static void setAppContextInternal(Context context) {
        appContext = context == null ? null : context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
    }

    public abstract boolean isInitialized();

    /**
     * True while the app is in the foreground.
     */
    public abstract boolean isAppActive();

    @Nullable
    public abstract Activity getCurrentActivity();

    /**
     * Server time in seconds; 0 or less when unknown.
     */
    public abstract long getServerTime();

    public abstract boolean isTestDevice();

    private static final class Holder {
        static final MRGService INSTANCE = new MRGServiceImpl();
    }
}
