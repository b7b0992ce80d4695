package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.List;

/**
 * Reads the OpenUDID that another installed application with this SDK already shares, so that
 * every such application on the device reports the same id.
 */
public final class MRGSOpenUdidClient {

    private static final String ACTION_SHARED_UDID = "games.my.mrgs.action.SHARED_OPEN_UDID";

    @NonNull
    private final Context context;

    private MRGSOpenUdidClient(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @NonNull
    public static MRGSOpenUdidClient getClient(@NonNull Context context) {
        return new MRGSOpenUdidClient(context);
    }

    /**
     * Another application's provider that answers the shared-id action, or null.
     */
    @Nullable
    private ProviderInfo findProvider() {
        List<ResolveInfo> infos = context.getPackageManager().queryIntentContentProviders(new Intent(ACTION_SHARED_UDID), 0);
        for (ResolveInfo info : infos) {
            if (info.providerInfo != null && !context.getPackageName().equals(info.providerInfo.packageName)) {
                return info.providerInfo;
            }
        }
        return null;
    }

    public boolean isServiceAvailable() {
        return findProvider() != null;
    }

    /**
     * The first column of the provider's first row.
     */
    @WorkerThread
    @Nullable
    public String getOpenUDIDBlocking() {
        ProviderInfo provider = findProvider();
        if (provider == null) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(Uri.parse("content://" + provider.authority), null, null, null, null)) {
            return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
