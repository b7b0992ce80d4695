/*
 * Starts and runs the SDK core. init, called directly or through startFromSettings, saves the
 * options, sets up the host, device and application, registers the applicationRun delegate, loads
 * the optional modules by reflection and subscribes to the activity lifecycle. The foreground and
 * background callbacks then open and close sessions, pass each event on to the loaded modules, and
 * start or stop a periodic tracker flush on the main thread. The answer to applicationRun supplies
 * a clock offset that getServerTime uses. The modules map is guarded by its own lock, while init
 * and startFromSettings are synchronized on the instance.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.firebase.FirebaseProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSJson;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's core: the app context, the host of the SDK's server, the transfer delegates and the
 * session lifecycle.
 */
public final class MRGServiceImpl extends MRGService {

    /**
     * The flush interval while the app is in the foreground: 10000 ms, or 10 s.
     */
    private static final long TRACKER_FLUSH_MILLIS = 10000;

    @NonNull
    private final MRGSHost host = new MRGSHostImpl();

    /**
     * EnumMap iterates in MRGSModules declaration order, so onAppStart and onActivityIntent reach
     * the modules in that order. Every access is inside synchronized(modules).
     */
    private final Map<MRGSModules, MRGSLifecycleModule> modules = new EnumMap<>(MRGSModules.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The application context that init last started for. A second init with the same application
     * returns early, while a different one starts again.
     */
    @Nullable
    private Context startedFor;
    @Nullable
    private volatile MRGServiceParams params;
    @Nullable
    private volatile FirebaseProvider firebaseProvider;
    private volatile boolean initialized;
    private volatile boolean appActive;
    /**
     * Reset by each init, so the first foreground after a new start registers the application
     * again.
     */
    private boolean registered;
    private volatile boolean serverTimeKnown;
    /**
     * The server clock minus the local clock, in the units of MRGS.timeUnix. It is meaningful only
     * once serverTimeKnown is true.
     */
    private volatile long serverTimeOffset;

    /**
     * Reschedules itself every 10 s for as long as appActive holds. Clearing the flag or removing
     * the callback ends the chain.
     */
    private final Runnable trackerFlush = new Runnable() {
        @Override
        public void run() {
            if (appActive) {
                // The periodic flush uses flushIfNeed and runs off the main thread. Only
                // onAppBackground forces a full flush.
                ThreadUtils.invokeInBackground(() -> Tracker.getInstance().flushIfNeed());
                mainHandler.postDelayed(this, TRACKER_FLUSH_MILLIS);
            }
        }
    };

    private final MRGSTransferManager.MRGSTransferManagerDelegate applicationRunDelegate =
            new MRGSTransferManager.MRGSTransferManagerDelegate() {
                @Override
                public void uploadFinished(String response, MRGSMap requestInfo) {
                    // A missing answer or a non-numeric serverTime leaves both the previous offset
                    // and the flag unchanged.
                    MRGSMap answer = MRGSJson.mapWithString(response);
                    Object time = answer == null ? null : answer.get("serverTime");
                    if (time instanceof Number) {
                        // For example, serverTime 1000050 against a local time of 1000000 gives an
                        // offset of 50, so getServerTime then returns the local time plus 50.
                        serverTimeOffset = ((Number) time).longValue() - MRGS.timeUnix();
                        // The flag is written after the offset. A reader that checks the volatile
                        // flag first, as getServerTime does, therefore sees the new offset.
                        serverTimeKnown = true;
                    }
                }

                // A failed applicationRun is ignored here, and the server time stays as it was.
                @Override
                public void uploadFailed(@Nullable MRGSMap response, String error, MRGSMap requestInfo) {
                }
            };

    public MRGServiceImpl() {
    }

    /**
     * Stores the context so components that run without a started SDK can use it.
     */
    public static void setAppContext(Context context) {
        setAppContextInternal(context);
    }

    @NonNull
    public MRGSHost getHost() {
        return host;
    }

    /**
     * Routes the server's answers for the action to the delegate, beside any delegates already
     * registered for it.
     */
    public void registerTransferManagerDelegate(@NonNull String action,
                                                @NonNull MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        MRGSTransferManager.registerDelegate(action, delegate);
    }

    /**
     * The AppsFlyer UID supplied by the analytics module, or null without it.
     */
    @Nullable
    public String getAppsFlyerId() {
        String id = games.my.mrgs.analytics.MRGSAnalytics.getInstance().getAppsFlyer().getAppsFlyerId();
        // An empty AppsFlyer id is reported as null, so callers need to test only for null.
        return id.isEmpty() ? null : id;
    }

    /**
     * Starts with assets/MRGService.xml, or, when the file is missing or unusable, with the options
     * the last start saved. Returns false when there are neither.
     */
    public synchronized boolean startFromSettings(@NonNull Context context) {
        MRGSSettings settings = MRGSSettings.getDefault();
        MRGServiceParams options = null;
        // The XML is used only when it exists and reads successfully. A failed read is logged with
        // the last problem the integration check recorded, or with "unreadable" when it recorded
        // none.
        if (settings.isXmlConfigExist(context)) {
            if (settings.readXmlConfig(context, context.getFilesDir().getPath(), context.getCacheDir().getPath())) {
                options = settings.getOptions();
            } else {
                List<String> problems = MRGSIntegrationCheck.getInstance().getProblems();
                MRGSLog.error("MRGService couldn't use assets/MRGService.xml: "
                        + (problems.isEmpty() ? "unreadable" : problems.get(problems.size() - 1)));
            }
        }
        // Reached when the XML is absent or failed to read. The stored options are cleared and
        // replaced by the ones the last start saved.
        if (options == null) {
            settings.setOptions(null);
            options = settings.latestOptions(context);
        }
        if (options == null) {
            MRGSLog.error("MRGService couldn't start: no usable assets/MRGService.xml and no saved options");
            return false;
        }
        // init saves these options again, and it returns early if the SDK already started for this
        // application.
        init(context, options, null);
        return true;
    }

    /**
     * Starts the SDK once per application: saves the options, points the SDK at the host they
     * name, loads the modules, asks for the remote config and follows the app's activities.
     */
    public synchronized void init(@NonNull Context context, @NonNull MRGServiceParams params,
                                  @Nullable List<MRGSModuleParams> moduleParams) {
        // Falls back to the given context when there is no application context. Comparing this
        // value makes calls from different activities of one app count as the same start.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (app == startedFor) {
            MRGSLog.d("MRGService is already started");
            return;
        }
        SelfDiagnostics.core.onCoreInitializationCalled();
        MRGSLog.d("MRGService start, appId: " + params.getAppId());
        startedFor = app;
        // Cleared while starting, so isInitialized reports false until the modules are loaded and
        // the config is requested.
        initialized = false;
        registered = false;
        this.params = params;
        setAppContext(app);

        MRGSSettings settings = MRGSSettings.getDefault();
        settings.setOptions(params);
        settings.setExtSdkOptions(moduleParams);
        // Saved early, so a later startFromSettings can read them back through latestOptions when
        // the XML is missing.
        settings.saveSettings(app);
        // The host changes only when the options name one. Otherwise it keeps its previous
        // setting.
        if (params.getHost() != null) {
            host.setUseSSL(params.isUseSSL());
            host.setHost(params.getHost());
        }
        ((DeviceImpl) MRGSDevice.getInstance()).init(app, params);
        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.setAppId(params.getAppId());
        application.setAppSecret(params.getAppSecret());
        // registerDelegate skips a delegate that is already listed, so a re-init does not add a
        // second copy.
        registerTransferManagerDelegate("applicationRun", applicationRunDelegate);

        // Modules load before updateConfig, so those that listen for config updates are already
        // registered when the request is made.
        loadModules(params, settings);
        MRGSRemoteConfig.getInstance().updateConfig();
        initialized = true;
        SelfDiagnostics.core.onCoreInitializationFinished();
        if (params.isDebuggable()) {
            // Runs only for debuggable options, after the modules have added their interceptors.
            MRGSIntegrationCheck.getInstance().check();
        }
        // Lifecycle tracking needs an Application. When the caller passed an Activity, that
        // Activity is handed to the watcher as well.
        if (app instanceof Application) {
            ActivityLifecycleWatcher.getInstance().subscribe((Application) app,
                    context instanceof Activity ? (Activity) context : null);
        }
    }

    /**
     * Creates each module present by its class name, inits it and registers what it implements.
     * A module whose init fails or throws is left out.
     */
    private void loadModules(@NonNull MRGServiceParams params, @NonNull MRGSSettings settings) {
        // The previous modules' config listeners are removed before the map is cleared, so after a
        // re-init the old modules receive no further updates.
        synchronized (modules) {
            for (MRGSLifecycleModule old : modules.values()) {
                if (old instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                    MRGSRemoteConfig.getInstance().removeOnUpdateConfigListener((MRGSRemoteConfig.OnUpdateConfigListener) old);
                }
            }
            modules.clear();
            firebaseProvider = null;
        }
        // Tries every MRGSModules entry in declaration order.
        for (MRGSModules entry : MRGSModules.values()) {
            MRGSLifecycleModule module;
            try {
                Constructor<?> constructor = Class.forName(entry.className).getDeclaredConstructor();
                constructor.setAccessible(true);
                module = (MRGSLifecycleModule) constructor.newInstance();
            } catch (ClassNotFoundException e) {
                // A missing class means the module is not part of the app, so it is skipped
                // silently. Any other creation error is logged.
                continue;
            } catch (Throwable e) {
                MRGSLog.error("MRGService couldn't create " + entry.moduleName, e);
                continue;
            }
            try {
                // An init that returns false and an init that throws both leave the module out of
                // the map and out of every listener list.
                if (!module.init(this, params, settings.getExtSdkOptions(), settings.getXmlParams())) {
                    MRGSLog.error("MRGService: " + entry.moduleName + " init failed");
                    continue;
                }
            } catch (Throwable e) {
                MRGSLog.error("MRGService: " + entry.moduleName + " init failed", e);
                continue;
            }
            MRGSLog.d("MRGService: " + module.getName() + " " + module.getVersionString() + " loaded");
            // Locking once per put lets getModule and the lifecycle callbacks read the map while
            // the remaining modules are still loading.
            synchronized (modules) {
                modules.put(entry, module);
            }
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                MRGSRemoteConfig.getInstance().addOnUpdateConfigListener((MRGSRemoteConfig.OnUpdateConfigListener) module);
            }
            if (module instanceof OnIntegrationInterceptor) {
                MRGSIntegrationCheck.getInstance().addInterceptor((OnIntegrationInterceptor) module);
            }
            // If several modules implement FirebaseProvider, the last one in enum order wins.
            if (module instanceof FirebaseProvider) {
                firebaseProvider = (FirebaseProvider) module;
            }
        }
    }

    /**
     * The loaded module, or null when it is absent or its init failed.
     */
    @Nullable
    public MRGSLifecycleModule getModule(@NonNull MRGSModules module) {
        synchronized (modules) {
            return modules.get(module);
        }
    }

    @Nullable
    public FirebaseProvider getFirebaseProvider() {
        return firebaseProvider;
    }

    /**
     * The app came to the foreground: a new session (applicationRun), the first time also the
     * app's registration, then the modules' onAppStart.
     */
    public void onAppForeground(@NonNull Activity activity) {
        SelfDiagnostics.core.onAppStartCalled();
        // Set before trackerFlush is posted, because the runnable stops as soon as it finds the
        // flag false.
        appActive = true;
        MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.startSession();
        // Every foreground starts a session, but only the first one after each init registers the
        // application.
        if (!registered) {
            registered = true;
            application.registerApplication();
        }
        List<MRGSLifecycleModule> loaded;
        synchronized (modules) {
            // The modules are copied under the lock, so their callbacks run without holding it. A
            // module that throws is logged and does not stop the rest.
            loaded = new ArrayList<>(modules.values());
        }
        for (MRGSLifecycleModule module : loaded) {
            try {
                module.onAppStart(activity);
            } catch (Throwable e) {
                MRGSLog.error("MRGService: " + module.getName() + " onAppStart failed", e);
            }
        }
        // Removing the pending callback first keeps a single flush chain even when the foreground
        // is reported twice.
        mainHandler.removeCallbacks(trackerFlush);
        mainHandler.postDelayed(trackerFlush, TRACKER_FLUSH_MILLIS);
    }

    /**
     * An activity started, or resumed as it does after getting a new intent: each module reads
     * its intent.
     */
    public void onActivityIntent(@NonNull Activity activity) {
        List<MRGSLifecycleModule> loaded;
        synchronized (modules) {
            loaded = new ArrayList<>(modules.values());
        }
        for (MRGSLifecycleModule module : loaded) {
            try {
                module.onActivityIntent(activity);
            } catch (Throwable e) {
                MRGSLog.error("MRGService: " + module.getName() + " onActivityIntent failed", e);
            }
        }
    }

    /**
     * Called on each resume; the date-change check itself lives in MRGSApplicationImpl.
     */
    public void onActivityResumed() {
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();
    }

    /**
     * The app went to the background: the session ends (applicationExit) and the tracker flushes.
     */
    public void onAppBackground() {
        // Cleared first, so a trackerFlush that is already queued does nothing and does not
        // reschedule itself.
        appActive = false;
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).endSession();
        mainHandler.removeCallbacks(trackerFlush);
        // A full flush, not flushIfNeed, so queued events are sent when the app goes to the
        // background.
        ThreadUtils.invokeInBackground(() -> Tracker.getInstance().flush());
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public boolean isAppActive() {
        return appActive;
    }

    @Nullable
    @Override
    public Activity getCurrentActivity() {
        return ActivityLifecycleWatcher.getInstance().getCurrentActivity();
    }

    /**
     * Now on the server's clock, from its answer to applicationRun; 0 before that.
     */
    @Override
    public long getServerTime() {
        // 0 stands for an unknown server time. The flag is read before the offset, which matches
        // the write order in applicationRunDelegate.
        return serverTimeKnown ? MRGS.timeUnix() + serverTimeOffset : 0;
    }

    @Override
    public boolean isTestDevice() {
        // A local copy of the volatile field, so the null check and the call use the same object.
        MRGServiceParams current = params;
        return current != null && current.isTestDevice();
    }
}
