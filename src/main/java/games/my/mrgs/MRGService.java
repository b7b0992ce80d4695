package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;

import java.util.Arrays;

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

    /**
     * Starts the SDK once per application with these settings, plus those of the modules, if any.
     * Call it from Application.onCreate or from the first Activity.
     */
    public static void start(@NonNull Context context, @NonNull MRGServiceParams params,
                             @Nullable MRGSModuleParams... moduleParams) {
        ((MRGServiceImpl) getInstance()).init(context, params,
                moduleParams == null ? null : Arrays.asList(moduleParams));
    }

    /**
     * Starts the SDK with the settings of assets/MRGService.xml or, without a usable file, with the
     * ones the last start saved. Returns false, saying why in the log, when there are neither.
     */
    public static boolean start(@NonNull Context context) {
        return ((MRGServiceImpl) getInstance()).startFromSettings(context);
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
