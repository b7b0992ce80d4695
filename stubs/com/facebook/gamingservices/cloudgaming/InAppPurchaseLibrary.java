// Stand-in for the Facebook SDK's cloud gaming InAppPurchaseLibrary: not the real SDK. The real one
// asks the cloud gaming daemon, a host program that is not here, so every request is answered, on
// the main thread, with an error saying the daemon cannot be reached. A test's own call may put
// purchases in its place; nothing is bought otherwise.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import org.json.JSONArray;

public final class InAppPurchaseLibrary {
    private static volatile JSONArray purchases;

    private InAppPurchaseLibrary() {
    }

    public static void getPurchases(Context context, DaemonRequest.Callback callback) {
        final JSONArray current = purchases;
        final GraphResponse response = current != null
                ? new GraphResponse(current)
                : new GraphResponse(new FacebookRequestError(FacebookRequestError.INVALID_ERROR_CODE,
                        "The cloud gaming daemon is not available."));
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }

    /** Only tests call this: the purchases the next requests answer with (null: the daemon error). */
    public static void setPurchases(JSONArray testPurchases) {
        purchases = testPurchases;
    }
}
