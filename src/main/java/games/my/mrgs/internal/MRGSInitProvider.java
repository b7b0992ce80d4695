package games.my.mrgs.internal;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;

/**
 * The SDK's start-up piece: Android creates it when the app's process starts, before the game calls
 * MRGService.start, and it starts following the app's activities, so that those shown before the
 * start are not missed. It serves no data.
 */
public final class MRGSInitProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        SelfDiagnostics.core.onInitProviderCalled();
        Context context = getContext();
        Context app = context == null ? null : context.getApplicationContext();
        if (app instanceof Application) {
            SelfDiagnostics.core.onInitProviderCalledWithApp();
            ActivityLifecycleWatcher.getInstance().watch((Application) app);
            SelfDiagnostics.core.initProviderInitializedWatcher();
        }
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
