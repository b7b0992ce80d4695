/*
 * Tracks the host application's identity, install record and usage sessions, and runs the platform
 * share sheet. Package details (name, label, version, build, installer) are read lazily from the
 * application context and cached in fields. The install record is an archived map, encoded with a
 * key from MRGSDefine and stored in user defaults as Base64. startSession, dateChange and
 * endSession share `_sessionStartTime` and `_logoutTime` and keep running totals in user defaults;
 * the run and exit events they build go to MRGSTransferManager. share allows one dialog at a time
 * through a volatile flag that is cleared when a result arrives.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ShareUtils;
import games.my.mrgs.utils.ContextExtKt;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Date;

public final class MRGSApplicationImpl extends MRGSApplication {

    private static final String bundleIdentifierKey = "applicationBundleIdentifier";
    private static final String loginTimeKey = "applicationLoginTime";
    private static final String registerTimeKey = "applicationRegisterTime";
    private static final String todaySessionKey = "todaySessionKey";
    private static final String allSessionKey = "allSessionKey";
    private static final String currentDayKey = "currentDayKey";
    private static final String effectiveRegAlreadyGiven = "effectiveRegAlreadyGiven";
    private static final String serviceAppKey = "MRGServiceApplication";

    /**
     * Empty until generateNewSessionId first runs from startSession.
     */
    private String sessionId = "";
    /**
     * Unix seconds at which the current session began or was last re-based by dateChange.
     */
    private int _sessionStartTime = 0;


    private String appId;
    private String appSecret;
    private String applicationVersionName;
    private String applicationVersionCode;
    private String applicationLabel;
    private String packageName;

    /**
     * Set by markAsUpdated; when true, getDictionary adds an "updated" entry with
     * registrationDate.
     */
    private boolean markedAsUpdated = false;
    /**
     * Effective registration time in Unix seconds, or 0 when markAsUpdated got null.
     */
    private long registrationDate = 0;
    /**
     * Unix seconds of the last endSession; 0 until then, so the first startSession always gets a
     * new session id.
     */
    private int _logoutTime = 0;
    /**
     * Cached installer package; "" means it was looked up and none was found.
     */
    @Nullable private String packageInstall = null;
    /**
     * Volatile because share sets it on the caller's thread and result callbacks clear it on the
     * main thread.
     */
    private volatile boolean isShareDialogRunning = false;

    private void generateNewSessionId() {
        sessionId = MRGS.generateUniqueIdNew();
        MRGSLog.d("generateNewSessionId: " + getSessionId());
    }

    /**
     * Same map as getDictionary without the version and build entries; this is the form placed in
     * the run and exit events.
     */
    private MRGSMap getSendDictionary() {
        MRGSMap dictionary = getDictionary();
        dictionary.remove("applicationVersion");
        dictionary.remove("applicationBuild");
        return dictionary;
    }

    @Override
    @NonNull
    public String getAppId() {
        return (appId == null ? "" : appId);
    }

    @Override
    @NonNull
    public String getAppSecret() {
        return (appSecret == null ? "" : appSecret);
    }

    @Override
    @Nullable
    public String getApplicationBuild() {
        // Looked up once and cached; versionCode is turned into a string by concatenation, so a
        // code of 42 is returned as "42".
        if (applicationVersionCode == null) {
            try {
                Context appContext = MRGService.getAppContext();
                if (appContext != null) {
                    PackageManager pManager = appContext.getPackageManager();
                    if (pManager != null) {
                        PackageInfo pInfo = pManager.getPackageInfo(appContext.getPackageName(), 0);
                        applicationVersionCode = "" + pInfo.versionCode;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                applicationVersionCode = null;
            } catch (Throwable e) {
                Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
            }
        }
        return applicationVersionCode;
    }

    @Override
    @NonNull
    public String getApplicationBundleName() {
        // A non-empty label is cached, so later calls skip the package manager.
        if (MRGSStringUtils.isNotEmpty(applicationLabel)) {
            return applicationLabel;
        }

        Context appContext = MRGService.getAppContext();
        if (appContext == null) {
            MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
            return "";
        }

        try {
            PackageManager packageManager = appContext.getPackageManager();
            if (packageManager != null) {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                        appContext.getPackageName(),
                        PackageManager.GET_META_DATA
                );
                applicationLabel = packageManager.getApplicationLabel(applicationInfo).toString();
            }
        } catch (Throwable throwable) {
            MRGSLog.error("Exception on getApplicationBundleName - " + throwable.getMessage(), throwable);
        }

        // Falls back to "" when the lookup failed, so callers never see null.
        return applicationLabel != null ? applicationLabel : "";
    }

    @Override
    @Nullable
    public String getApplicationVersion() {
        // Cached after the first successful lookup; stays null and is retried on the next call if
        // the context is missing or the package is not found.
        if (applicationVersionName == null) {
            try {
                Context appContext = MRGService.getAppContext();
                if (appContext != null) {
                    String pName = appContext.getPackageName();
                    PackageManager pManager = appContext.getPackageManager();
                    if (pManager != null) {
                        PackageInfo pInfo = pManager.getPackageInfo(pName, 0);
                        applicationVersionName = pInfo.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                applicationVersionName = null;
            } catch (Throwable throwable) {
                MRGSLog.error("Exception on getApplicationVersion - " + throwable.getMessage(), throwable);
            }
        }
        return applicationVersionName;
    }

    @Override
    @NonNull
    public MRGSMap getDictionary() {
        MRGSMap dictionary = new MRGSMap();
        if (getPackageName() != null) {
            dictionary.put(bundleIdentifierKey, getPackageName());
        }
        String bundleName = getApplicationBundleName();
        if (MRGSStringUtils.isNotEmpty(bundleName)) {
            dictionary.put("applicationBundleName", bundleName);
            dictionary.put("applicationBundleDisplayName", bundleName);
        }
        if (getApplicationVersion() != null) {
            dictionary.put("applicationVersion", getApplicationVersion());
        }
        if (getApplicationBuild() != null) {
            dictionary.put("applicationBuild", getApplicationBuild());
        }
        String packageName = getInstallerAppPackage();
        if (MRGSStringUtils.isNotEmpty(packageName)) {
            dictionary.put("installerSource", packageName);
        }
        String legalStatus = MRGS.getAgeGateLegalStatus();
        if (MRGSStringUtils.isNotEmpty(legalStatus)) {
            dictionary.put("legalStatus", legalStatus);
        }
        // Only set after markAsUpdated; the value is in seconds, not milliseconds.
        if (markedAsUpdated) {
            dictionary.put("updated", registrationDate);
        }

        return dictionary;
    }

    /**
     * Reverses saveAppInfo: Base64 text, then MRGS.decode with the shared key, then unarchive;
     * returns null when the result is not a map.
     */
    private MRGSMap loadAppInfo(String raw) {
        byte[] appInfoData = MRGS.decode(
                Base64.decode(raw, Base64.DEFAULT),
                MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes()
        );

        Object obj = MRGSArchive.unarchiveObjectWithData(appInfoData);
        if (obj instanceof MRGSMap) {
            return (MRGSMap) obj;
        }

        return null;
    }

    /**
     * The archived map is encoded with the same key loadAppInfo uses, then stored as Base64 text
     * under serviceAppKey.
     */
    private void saveAppInfo(MRGSMap map) {
        byte[] data = MRGS.encode(
                MRGSArchive.archiveWithObject(map).encodeObject(),
                MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes()
        );

        MRGS.setUserDefaults(serviceAppKey, Base64.encodeToString(data, Base64.DEFAULT));
    }

    @Override
    public long getInstallTime() {
        String appInfo = MRGS.getUserDefaults(serviceAppKey, null);

        int registerTime;
        try {
            registerTime = (Integer) loadAppInfo(appInfo).get(registerTimeKey);
        } catch (NullPointerException e) {
            return -1;
        }

        // Multiplying by 1000L promotes to long before the product, so large second counts do not
        // overflow int.
        return registerTime * 1000L;
    }

    @Nullable
    public String getInstallerAppPackage() {
        if (packageInstall != null) {
            return packageInstall;
        }
        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("MRGSApplication couldn't get installer package name, cause: Context is null.");
            return null;
        }

        String packageName = ContextExtKt.getInstallerPackageName(context);
        packageInstall = packageName == null ? "" : packageName;
        return packageInstall;
    }

    @Override
    public int getLauncherIconId(Context context) {
        // Returns 0 when the package cannot be found.
        PackageManager manager = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            ApplicationInfo info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return info.icon;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    @Nullable
    @Override
    public String getPackageName() {
        // Cached once found; a missing context throws inside the try and is logged, leaving the
        // result null.
        if (packageName == null) {
            try {
                packageName = MRGService.getAppContext().getPackageName();
            } catch (Throwable th) {
                MRGSLog.error("getPackageName", th);
            }

        }
        return packageName;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Stored total plus the time elapsed in the current session; for example a stored 1200 s with
     * a start at 1000 and now 1060 gives 60 + 1200 = 1260.
     */
    public int getTotalSessionTime() {
        int allSession = MRGS.getUserDefaults(allSessionKey, 0);
        int currentSession = MRGS.timeUnix() - _sessionStartTime;

        return currentSession + allSession;
    }

    @Override
    public void markAsUpdated(@Nullable Date effectiveRegistrationDate) {
        markedAsUpdated = true;
        registrationDate = effectiveRegistrationDate != null
                ? effectiveRegistrationDate.getTime() / 1000
                : 0;
    }

    /**
     * Synchronized so two callers cannot both find no record and both report a first registration.
     */
    synchronized boolean registerApplication() {
        int currentTimestamp = MRGS.timeUnix();
        String appInfo = MRGS.getUserDefaults(serviceAppKey, null);

        boolean emitRegistrationEvent = false;

        MRGSMap dict;
        // An existing record only has its login time refreshed; if it does not decode, nothing is
        // saved and false is returned.
        if (appInfo != null) {
            dict = loadAppInfo(appInfo);
            if (dict != null) {
                dict.addObject(loginTimeKey, currentTimestamp);
                saveAppInfo(dict);
            }
        } else {
            // No stored record: a new one is written with equal registration and login times, and
            // this is the only path that returns true.
            dict = new MRGSMap();
            dict.addObject(bundleIdentifierKey, getPackageName());
            dict.addObject(registerTimeKey, currentTimestamp);
            dict.addObject(loginTimeKey, currentTimestamp);
            saveAppInfo(dict);

            emitRegistrationEvent = true;
        }

        return emitRegistrationEvent;
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    @Override
    public void share(@NonNull Context context, @NonNull MRGSShareOptions options) {
        share(context, options, null);
    }

    @Override
    public void share(
            @NonNull Context context,
            @NonNull MRGSShareOptions options,
            @Nullable BiConsumer<MRGSShareResult, MRGSError> callback
    ) {
        // Checks run in order: dialog already open (-1), empty options (-2), files without a
        // FileProvider (-3). Each failure reports NOT_SHARED on the UI thread and leaves the flag
        // untouched.
        MRGSLog.function();

        Preconditions.checkNotNull(context, "Context cannot be null.");
        Preconditions.checkNotNull(options, "MRGSShareOptions cannot be null.");

        if (isShareDialogRunning) {
            MRGSLog.d("MRGSApplication#share failed, cause: Share dialog is running.");

            if (callback != null) {
                MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                MRGSError error = new MRGSError(-1, "Share dialog is running.");

                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }
            return;
        }

        if (ShareUtils.isShareConfigEmpty(options)) {
            MRGSLog.d("MRGSApplication#share failed, cause: MRGSShareOptions doesn't have any data.");

            if (callback != null) {
                MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                MRGSError error = new MRGSError(-2, "MRGSShareOptions doesn't have any data.");

                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }
            return;
        }

        if (options.getFiles().size() > 0 && ShareUtils.getFileProviderAuthority(context) == null) {
            MRGSLog.d("MRGSApplication#share failed, cause: Couldn't find FileProvider.");

            if (callback != null) {
                MRGSShareResult result = new ShareResultImpl(MRGSShareResult.Status.NOT_SHARED, null);
                MRGSError error = new MRGSError(-3, "Couldn't find FileProvider in manifest.");

                MRGSThreadUtil.runOnUiThread(() -> callback.accept(result, error));
            }
            return;
        }

        // Set before the activity starts and cleared only through callbackProxy, so a second share
        // is rejected until a result arrives.
        isShareDialogRunning = true;

        // The single path for results: clears the busy flag and the static listener before
        // forwarding, so the next share can start.
        final BiConsumer<MRGSShareResult, MRGSError> callbackProxy = (result, error) -> {
            isShareDialogRunning = false;
            MRGSShareBroadcastReceiver.shareResultListener = null;

            MRGSLog.d("MRGSApplication#share result: result - " + result + ", error: " + error);

            if (callback != null) {
                callback.accept(result, error);
            }
        };

        // Results can arrive through this static broadcast listener or through the ResultReceiver
        // below; both use callbackProxy.
        MRGSShareBroadcastReceiver.shareResultListener = new ShareResultCallback() {
            @Override
            public void onResult(MRGSShareResult result, MRGSError error) {
                callbackProxy.accept(result, error);
            }
        };

        // Runs on the main looper; only RESULT_OK counts as SHARED, and any other code, including
        // cancel, becomes NOT_SHARED.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                MRGSShareResult.Status status = resultCode == Activity.RESULT_OK
                        ? MRGSShareResult.Status.SHARED
                        : MRGSShareResult.Status.NOT_SHARED;
                MRGSShareResult result = new ShareResultImpl(status, null);
                callbackProxy.accept(result, null);
            }
        };
        MRGSShareActivityProxy.start(context, options, receiver);
    }

    /**
     * A session that resumes within 300 s of the last endSession keeps its id; for example logout
     * at 1000 and start at 1200 gives 200, so the id is reused.
     */
    void startSession() {
        SelfDiagnostics.core.onApplicationRunCalled();
        _sessionStartTime = MRGS.timeUnix();

        int elapsedTime = _sessionStartTime - _logoutTime;
        if (elapsedTime >= 300/*MinSessionReInitTime*/) {
            generateNewSessionId();
        }

        // A new calendar day resets today's total before the run event is built.
        int currentDate = MRGS.getUserDefaults(currentDayKey, 0);
        if (currentDate != MRGS.day()) {
            MRGS.setUserDefaults(todaySessionKey, 0);
            MRGS.setUserDefaults(currentDayKey, MRGS.day());
        }

        SelfDiagnostics.core.onApplicationRunWithDeviceIdCalled();
        // Computed before the asynchronous device info collection; true while no registration
        // record can be read.
        final boolean isFirstLaunch = getInstallTime() <= 0;
        // The run event is queued only after device info is gathered; it merges device info with
        // the application map under "application".
        DeviceUtils.collectDeviceInfo(deviceInfo -> {
            MRGSMap dict = new MRGSMap();
            dict.put("GET", new MRGSMap("action", "applicationRun"));
            MRGSMap post = new MRGSMap();
            post.putAll(deviceInfo);

            final MRGSMap appData = getSendDictionary();
            if (isFirstLaunch) {
                appData.put("isFirstLaunch", 1);
            }
            post.addObject("application", appData);
            dict.put("POST", post);

            SelfDiagnostics.core.onApplicationRunRequestCalled();
            MRGSTransferManager.addToSendingBuffer(dict);
        });
    }

    /**
     * Checks the day without the lock, then checks again inside it, so a day change is applied
     * only once when calls race.
     */
    void dateChange() {
        int recordedDay = MRGS.getUserDefaults(currentDayKey, 0);
        int today = MRGS.day();

        if (recordedDay != today) {
            synchronized (this) {
                recordedDay = MRGS.getUserDefaults(currentDayKey, 0);
                today = MRGS.day();
                if (recordedDay != today) {
                    // Elapsed time outside 0 to 86400 s is treated as 0 and not added to the
                    // total.
                    float currentSession = MRGS.timeUnix() - _sessionStartTime;
                    if (currentSession > 86400 || currentSession < 0) {
                        currentSession = 0;
                    }
                    int allSessionTime = (int) (MRGS.getUserDefaults(allSessionKey, 0) + currentSession);

                    // Re-basing the start time means endSession adds only the time after the day
                    // change; for example with a start at 1000 and a change at 1600, 600 s is
                    // added here and an exit at 1700 adds 100.
                    _sessionStartTime = MRGS.timeUnix();

                    MRGS.setUserDefaults(todaySessionKey, 0);
                    MRGS.setUserDefaults(allSessionKey, allSessionTime);
                    MRGS.setUserDefaults(currentDayKey, today);
                }
            }
        }
    }

    void endSession() {
        // The elapsed time is added to both the total and today's counters before the exit event
        // is built, so the event carries the updated totals.
        final int logoutTime = MRGS.timeUnix();
        int currentSession = logoutTime - _sessionStartTime;
        _logoutTime = logoutTime;
        int allSessionTime = MRGS.getUserDefaults(allSessionKey, 0) + currentSession;
        int todaySessionTime = MRGS.getUserDefaults(todaySessionKey, 0) + currentSession;
        MRGS.setUserDefaults(allSessionKey, allSessionTime);
        MRGS.setUserDefaults(todaySessionKey, todaySessionTime);

        MRGSMap dictionary = new MRGSMap();
        MRGSMap get = new MRGSMap("action", "applicationExit");

        dictionary.put("GET", get);
        MRGSMap post = new MRGSMap();
        post.addObject("session", currentSession);
        post.addObject("allSession", allSessionTime);
        post.addObject("todaySession", todaySessionTime);
        post.addObject("application", getSendDictionary());

        dictionary.put("POST", post);

        MRGSTransferManager.addToSendingBuffer(dictionary);
    }

}
