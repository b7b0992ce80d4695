/*
 * Abstract facade for the app's own identity, install data and sharing. Its one process-wide
 * instance is an MRGSApplicationImpl, built lazily through a holder class and reached only through
 * getInstance.
 */
package games.my.mrgs;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;

public abstract class MRGSApplication {

    @NonNull
    public static MRGSApplication getInstance() {
        return Holder.INSTANCE;
    }

    @NonNull
    public abstract String getAppId();

    @NonNull
    public abstract String getAppSecret();

    @Nullable
    public abstract String getApplicationBuild();

    @NonNull
    public abstract String getApplicationBundleName();

    @Nullable
    public abstract String getApplicationVersion();

    @NonNull
    public abstract MRGSMap getDictionary();

    public abstract long getInstallTime();

    public abstract int getLauncherIconId(Context context);

    @Nullable
    public abstract String getPackageName();

    public abstract void markAsUpdated(@Nullable Date effectiveRegistrationDate);

    public abstract void share(@NonNull Context context, @NonNull MRGSShareOptions options);

    public abstract void share(
            @NonNull Context context,
            @NonNull MRGSShareOptions options,
            @Nullable BiConsumer<MRGSShareResult, MRGSError> callback
    );

    /**
     * The JVM initializes this class once, on the first getInstance call. So the instance is built
     * only then, and only once even with concurrent callers.
     */
    private static final class Holder {
        static final MRGSApplication INSTANCE = new MRGSApplicationImpl();
    }
}
