package games.my.mrgs.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSShareResult;

/**
 * Receives the chooser's broadcast that a share target was picked and reports SHARED to the
 * current share flow.
 */
public final class MRGSShareBroadcastReceiver extends BroadcastReceiver {

    @Nullable
    public static volatile ShareResultCallback shareResultListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ShareResultCallback listener = shareResultListener;
        if (listener != null) {
            listener.onResult(new ShareResultImpl(MRGSShareResult.Status.SHARED, null), null);
        }
    }
}
