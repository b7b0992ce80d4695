package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Records the host's activity lifecycle events once it is registered with the Application; the
 * latest events go into the self-diagnostic snapshot through {@link #dump()}.
 */
public final class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks {

    private static final int MAX_EVENTS = 20;

    private static volatile ActivityLifecycleWatcher instance;

    private final Deque<String> events = new ArrayDeque<>();

    private ActivityLifecycleWatcher() {
    }

    @NonNull
    public static ActivityLifecycleWatcher getInstance() {
        if (instance == null) {
            synchronized (ActivityLifecycleWatcher.class) {
                if (instance == null) {
                    instance = new ActivityLifecycleWatcher();
                }
            }
        }
        return instance;
    }

    /**
     * The latest events, oldest first, as "event:ActivityName".
     */
    @NonNull
    public List<String> dump() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    private void record(@NonNull String event, @NonNull Activity activity) {
        synchronized (events) {
            if (events.size() == MAX_EVENTS) {
                events.removeFirst();
            }
            events.addLast(event + ":" + activity.getClass().getSimpleName());
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        record("created", activity);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        record("started", activity);
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        record("resumed", activity);
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        record("paused", activity);
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        record("stopped", activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        record("destroyed", activity);
    }
}
