package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Helpers for the share sheet.
 */
public final class ShareUtils {

    private ShareUtils() {
    }

    /**
     * True when there is neither text nor a file to share; a subject alone is not shared.
     */
    public static boolean isShareConfigEmpty(@NonNull MRGSShareOptions options) {
        return MRGSStringUtils.isEmpty(options.getText()) && options.getFiles().isEmpty();
    }

    /**
     * The authority of the app's FileProvider (androidx FileProvider or a subclass) declared in
     * the manifest, or null when there is none.
     */
    @Nullable
    public static String getFileProviderAuthority(@NonNull Context context) {
        try {
            PackageInfo info = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PROVIDERS);
            if (info.providers == null) {
                return null;
            }
            for (ProviderInfo provider : info.providers) {
                if (isFileProvider(provider.name)) {
                    return provider.authority;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            MRGSLog.error("ShareUtils#getFileProviderAuthority failed", e);
        }
        return null;
    }

    private static boolean isFileProvider(String className) {
        try {
            return FileProvider.class.isAssignableFrom(Class.forName(className));
        } catch (Throwable e) {
            return false;
        }
    }
}
