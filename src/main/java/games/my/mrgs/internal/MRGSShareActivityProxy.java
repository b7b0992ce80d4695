package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSShareOptions;

/**
 * Launches the share sheet built from MRGSShareOptions and reports its result code to the
 * receiver.
 */
public final class MRGSShareActivityProxy extends Activity {

    public static void start(@NonNull Context context, @NonNull MRGSShareOptions options,
                             @NonNull ResultReceiver receiver) {
        throw new UnsupportedOperationException("Start");
    }
}
