package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Follows the host's activities once subscribed to the Application: the app is in the foreground
 * while one of them is started. Tells the core of each change and records the latest events for
 * the self-diagnostic snapshot ({@link #dump()}).
 */
public final class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks {

    private static final int MAX_EVENTS = 20;

    private static volatile ActivityLifecycleWatcher instance;

    private final Deque<String> events = new ArrayDeque<>();

    private final Set<Activity> started = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

    @Nullable
    private WeakReference<Activity> current;

    private boolean restarting;

    @Nullable
    private Application application;

    private boolean subscribed;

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
     * Follows the app's activities from the process start on (the SDK's init provider), without
     * telling the core of them until it subscribes.
     */
    public void watch(@NonNull Application application) {
        if (this.application != application) {
            this.application = application;
            started.clear();
            current = null;
            restarting = false;
            subscribed = false;
            application.unregisterActivityLifecycleCallbacks(this);
            application.registerActivityLifecycleCallbacks(this);
        }
    }

    /**
     * Tells the core of the app's activities from now on. Those already started, followed since the
     * process start, and an activity given here (the SDK may start after its onStart) count as
     * started now.
     */
    public void subscribe(@NonNull Application application, @Nullable Activity activity) {
        watch(application);
        List<Activity> shown = new ArrayList<>(started);
        if (activity != null && !shown.contains(activity)) {
            shown.add(activity);
        }
        started.clear();
        restarting = false;
        subscribed = true;
        SelfDiagnostics.core.onSubscribeOnLifecycleCalled();
        for (Activity each : shown) {
            onActivityStarted(each);
        }
    }

    @Nullable
    public Activity getCurrentActivity() {
        WeakReference<Activity> ref = current;
        return ref == null ? null : ref.get();
    }

    private static MRGServiceImpl service() {
        return (MRGServiceImpl) MRGService.getInstance();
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
        if (started.add(activity) && started.size() == 1) {
            if (restarting) {
                restarting = false;
            } else if (subscribed) {
                service().onAppForeground(activity);
            }
        }
        if (subscribed) {
            service().onActivityIntent(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        record("resumed", activity);
        SelfDiagnostics.core.onActivityResumeCalled();
        current = new WeakReference<>(activity);
        if (started.contains(activity)) {
            SelfDiagnostics.core.noMissedEvent();
        } else {
            SelfDiagnostics.core.missedOneEvent();
            onActivityStarted(activity);
        }
        if (subscribed) {
            service().onActivityResumed();
            service().onActivityIntent(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        record("paused", activity);
        if (getCurrentActivity() == activity) {
            current = null;
        }
        if (!started.contains(activity)) {
            SelfDiagnostics.core.missedTwoEvents();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        record("stopped", activity);
        // A configuration change restarts the activity at once: the app stays in the foreground.
        if (started.remove(activity) && started.isEmpty()) {
            if (activity.isChangingConfigurations()) {
                restarting = true;
            } else if (subscribed) {
                service().onAppBackground();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        record("destroyed", activity);
    }
}
