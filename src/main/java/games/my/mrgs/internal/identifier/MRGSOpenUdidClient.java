package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

/**
 * Reads the OpenUDID that another installed application with this SDK already shares, so that
 * every such application on the device reports the same id.
 */
public final class MRGSOpenUdidClient {

    @NonNull
    private final Context context;

    private MRGSOpenUdidClient(@NonNull Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    @NonNull
    public static MRGSOpenUdidClient getClient(@NonNull Context context) {
        return new MRGSOpenUdidClient(context);
    }

    public boolean isServiceAvailable() {
        throw new UnsupportedOperationException("Device and user");
    }

    @WorkerThread
    @Nullable
    public String getOpeUDIDIBlocking() {
        throw new UnsupportedOperationException("Device and user");
    }
}
