/*
 * Replaces FirebaseAnalytics.logEvent under Robolectric. It appends each name and its Bundle to
 * two static lists under the events lock, so one index gives both an event and its parameters.
 */
package games.my.mrgs.firebase.internal;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/** Records what the SDK logs to Firebase Analytics, which has no backend here. */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    /**
     * Static, so the log builds up across every test in the process; readers must lock events and
     * skip earlier entries.
     */
    public static final List<String> events = new ArrayList<>();
    public static final List<Bundle> params = new ArrayList<>();

    @Implementation
    protected void logEvent(String name, Bundle bundle) {
        synchronized (events) {
            events.add(name);
            params.add(bundle);
        }
    }
}
