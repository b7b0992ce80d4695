/*
 * Public entry to the Firebase module: a lazily created singleton whose abstract methods read the
 * app instance id, send events and user properties, and set collection and consent. getInstance
 * always builds a FirebaseAnalyticsImpl, which other code casts the instance back to.
 */
package games.my.mrgs.firebase;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.firebase.internal.FirebaseAnalyticsImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

/**
 * Public entry point of the Firebase module. The single instance is the FirebaseAnalyticsImpl that
 * the module casts to.
 */
public abstract class MRGSFirebaseAnalytics {

    protected static final String TAG = "MRGSFirebaseAnalytics";

    /**
     * volatile together with the double check in getInstance, so threads see a fully built
     * instance and at most one is created.
     */
    private static volatile MRGSFirebaseAnalytics instance;

    public static MRGSFirebaseAnalytics getInstance() {
        if (instance == null) {
            synchronized (MRGSFirebaseAnalytics.class) {
                if (instance == null) {
                    instance = new FirebaseAnalyticsImpl();
                }
            }
        }
        return instance;
    }

    /**
     * The id comes back through the callback rather than as a return value.
     */
    public abstract void getAppInstanceId(Consumer<String> callback);

    public abstract void sendEvent(@NonNull String event, @NonNull Bundle params);

    public abstract void sendEvent(@NonNull String event, @NonNull Map<String, Object> params);

    public abstract void setUserProperty(@NonNull String property, @NonNull String value);

    public abstract void setAnalyticsCollectionEnabled(boolean enabled);

    public abstract void setConsent(@NonNull Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> statuses);
}
