/*
 * Wraps the AppsFlyer SDK for this library: it configures the SDK at init, holds back the SDK
 * start until a TCF/DMA consent decision or a timeout, and forwards events with device and user
 * ids added. Consent can come from setConsentData, from the CMP status listener, from a cache in
 * Storage or from the main-thread timer, and each path stops the timer and starts the SDK exactly
 * once through startAppsflyer. While the SDK waits for a customer user id, events are queued in
 * missedEvents, and the log-session call is parked in pendingLogSession until the SDK has started.
 * Attribution and deep-link results are cached so listeners set later still receive them. init
 * must run first, since isEnable is false until it stores the params, and every public action
 * checks that.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.Pair;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.bus.data.ConsentStatus;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.tracker.Tracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements DeepLinkListener so it can subscribe itself at init and keep the latest deep link
 * result until an outside listener is set.
 */
final class AppsFlyerImpl extends MRGSAppsFlyer implements DeepLinkListener {

    /**
     * Separate preferences file holding the session-time flag; the flag is only ever written to
     * true, in setSendSessionTimeEnabled.
     */
    private static final String PREFS_FILE_NAME = "mrgservice.comon.analytics_shared_preferences";
    private static final String ENABLE_SEND_SESSION_TIME_KEY = "allow_send_session_time_to_user";

    private static final String EVENT_SESSIONS_TOTAL_TIME_10_MIN = "mrgs_cumulative_session_time_10min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_30_MIN = "mrgs_cumulative_session_time_30min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_60_MIN = "mrgs_cumulative_session_time_60min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_90_MIN = "mrgs_cumulative_session_time_90min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_180_MIN = "mrgs_cumulative_session_time_180min";

    private static final String EVENT_DMA = "mrgs_dma_start";

    /**
     * User-defaults key for the total session time, in seconds, at the last trackTotalSession
     * call; milestones at or below it are not sent again.
     */
    private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "mrgs.analytics.last_reported_total_session_time";

    private static final String APPSFLYER_HOST = "appsflyersdk.com";

    /**
     * Milestone thresholds in seconds, for example TEN_MINUTES is 600 and THREE_HOURS is 10800,
     * compared with the total session time in seconds.
     */
    private static final long TEN_MINUTES = TimeUnit.MINUTES.toSeconds(10);
    private static final long THIRTY_MINUTES = TimeUnit.MINUTES.toSeconds(30);

    private static final long ONE_HOUR = TimeUnit.HOURS.toSeconds(1);
    private static final long NINETY_MINUTES = TimeUnit.MINUTES.toSeconds(90);

    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

    /**
     * User-defaults key read only by loadTotalSessionTime, to detect a first launch.
     */
    private static final String allSessionKey = "allSessionKey";

    private final Storage storage;

    private MRGSAppsFlyerParams appsFlyerParams;
    private Context context = null;
    private DeepLinkResult ownDeepLinkResult;
    private boolean needCollectOaid = false;

    private Optional<String> conversionData = Optional.empty();
    private Optional<String> appOpenAttribution = Optional.empty();
    private Optional<String> conversionDataError = Optional.empty();
    private Optional<String> appOpenAttributionError = Optional.empty();

    private Optional<MRGSAppsFlyerConversionListener> conversionListener = Optional.empty();
    /**
     * Non-null while the SDK start is held back for a consent decision; start() skips starting
     * while it is set, and the consent paths start the SDK only when it is set.
     */
    private volatile Runnable runningTCFTimer = null;
    /**
     * Set by setCustomerUserId when the SDK has not started yet; startAppsflyer runs it once and
     * clears it.
     */
    private volatile Consumer<Context> pendingLogSession = null;

    /**
     * Set by the timer expiry so the DMA event reports that the start was forced by the timeout.
     */
    private volatile boolean startedByTimerEnd = false;
    /**
     * True from init until a customer id arrives; while true, sendEvent queues events instead of
     * sending them.
     */
    private volatile boolean isStillWaitForCustomerUserId = false;
    /**
     * Set when a consent decision is made with no TCF cache yet, so the DMA event is sent after
     * the SDK starts.
     */
    private volatile boolean needToSendTCFAnalyticsAfterStart = false;

    /**
     * Main-looper handler, so the TCF timer runnable runs on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Makes startAppsflyer start the SDK only once, even when start() and a consent callback both
     * reach it.
     */
    private final AtomicBoolean isAppsflyerStarted = new AtomicBoolean(false);
    /**
     * Synchronized list of events queued while waiting for a customer user id, as event name and
     * params pairs.
     */
    private final List<Pair<String, Map<String, Object>>> missedEvents = Collections.synchronizedList(new ArrayList<>());

    private final AppsFlyerKt kt = new AppsFlyerKt();

    /**
     * The latest attribution results are kept, so a listener set later still gets them through
     * sendConversionDataIfNeeded.
     */
    private final AppsFlyerConversionListener conversionListenerProxy = new AppsFlyerConversionListener() {
        @Override
        public void onAppOpenAttribution(Map<String, String> attributionData) {
            // Each callback stores the result as a JSON string (or the error text) first, then
            // forwards it only if a listener is present.
            MRGSMap dataMap = new MRGSMap();
            dataMap.putAll(attributionData);

            appOpenAttribution = Optional.ofNullable(dataMap.asJsonString());
            if (conversionListener.isPresent() && appOpenAttribution.isPresent()) {
                conversionListener.get().onAppOpenAttribution(appOpenAttribution.get());
            }
        }

        @Override
        public void onAttributionFailure(String error) {
            appOpenAttributionError = Optional.ofNullable(error);
            if (conversionListener.isPresent() && appOpenAttributionError.isPresent()) {
                conversionListener.get().onAttributionFailure(appOpenAttributionError.get());
            }
        }

        @Override
        public void onConversionDataFail(String error) {
            conversionDataError = Optional.ofNullable(error);
            if (conversionListener.isPresent() && conversionDataError.isPresent()) {
                conversionListener.get().onConversionDataFail(conversionDataError.get());
            }
        }

        @Override
        public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
            MRGSMap dataMap = new MRGSMap();
            dataMap.putAll(conversionDataMap);

            conversionData = Optional.ofNullable(dataMap.asJsonString());

            if (conversionListener.isPresent() && conversionData.isPresent()) {
                conversionListener.get().onConversionDataSuccess(conversionData.get());
            }
        }
    };

    /**
     * Builds the storage from the application context; the second constructor takes the storage
     * from the caller.
     */
    AppsFlyerImpl() {
        storage = new Storage(MRGService.getAppContext());
    }

    AppsFlyerImpl(Storage storage) {
        this.storage = storage;
    }

    /**
     * A first launch is detected when both the stored total session time and the last reported
     * time are 0; only then is sending enabled, so existing installs keep their stored setting.
     */
    private void checkSendSessionTimeEnabled() {
        boolean isFirstLaunch = loadTotalSessionTime() == 0 && getLastReportedTime() == 0;
        if (isFirstLaunch) {
            setSendSessionTimeEnabled();
        }
    }

    /**
     * Logs only after init has stored params with debugging on; before init nothing is logged.
     */
    private void debug(String message) {
        if (appsFlyerParams != null && appsFlyerParams.isDebuggable()) {
            Log.d(TAG, message);
        }
    }

    private long getLastReportedTime() {
        return MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);
    }

    private boolean isSendSessionTimeEnabled() {
        return MRGSSharedPreferences.newInstance(PREFS_FILE_NAME).getBoolean(ENABLE_SEND_SESSION_TIME_KEY, false);
    }

    private long loadTotalSessionTime() {
        return MRGS.getUserDefaults(allSessionKey, 0);
    }

    @Override
    public String getAppsFlyerId() {
        // Returns an empty string, never null, both when disabled and when the SDK has no id yet.
        if (isEnable()) {
            String afid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            return afid != null ? afid : "";
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot get AppsFlyerID cause: MRGSAppsFlyer is disabled by config");
            return "";
        }
    }

    @Override
    public String getCustomerUserId() {
        String userId;
        if (isEnable()) {
            // Reads the id the SDK stored under the "AppUserId" property; null becomes an empty
            // string below.
            userId = AppsFlyerProperties.getInstance().getString("AppUserId");
        } else {
            MRGSLog.d("MRGSAppsFlyer cannot getCustomerUserId: MRGSAppsFlyer is disabled by config");
            userId = null;
        }
        return userId != null ? userId : "";
    }

    /**
     * Maps a CMP status to consent. FINISHED uses automatic TCF, NOT_TCF_COUNTRY sets non-GDPR
     * consent, and TIMEOUT denies both consents only when no earlier decision is cached. A cached
     * decision therefore survives a timeout.
     */
    private void onConsentCollectionChanged(ConsentStatus consentStatus) {
        MRGSLog.d(TAG + "#onConsentCollectionChanged: " + consentStatus);
        if (consentStatus == ConsentStatus.FINISHED) {
            onCMPConsentCollectionFinished();
        } else if (consentStatus == ConsentStatus.NOT_TCF_COUNTRY) {
            setConsentData(AppsFlyerConsent.forNonGDPRUser());
        } else if (consentStatus == ConsentStatus.TIMEOUT) {
            if (!storage.hasTcfCache()) {
                setConsentData(AppsFlyerConsent.forGDPRUser(false, false));
            }
        } else {
            MRGSLog.warning(TAG + " onConsentCollectionChanged unknown status: " + consentStatus);
        }
    }

    private void resendMissedEvents() {
        if (missedEvents.isEmpty()) {
            MRGSLog.d(TAG + "#resendMissedEvents skipped, cause: no missed events.");
            return;
        }

        // The loop runs in the background over a copy of the list, so events added meanwhile do
        // not disturb the iteration. The wait flag is already false here, so sendEvent sends each
        // event instead of queueing it again.
        MRGSThreadUtil.invokeInBackground(() -> {
            MRGSLog.d(TAG + "#resendMissedEvents, missed events (count): " + missedEvents.size());
            for (Pair<String, Map<String, Object>> pair : new ArrayList<>(missedEvents)) {
                sendEvent(pair.first, pair.second);
            }
            missedEvents.clear();
        });
    }

    /**
     * Replays every cached result to a newly set listener, in the order success, failure, open
     * attribution, attribution failure.
     */
    private void sendConversionDataIfNeeded(MRGSAppsFlyerConversionListener listener) {
        if (listener == null) {
            return;
        }

        if (conversionData.isPresent()) {
            listener.onConversionDataSuccess(conversionData.get());
        }

        if (conversionDataError.isPresent()) {
            listener.onConversionDataFail(conversionDataError.get());
        }

        if (appOpenAttribution.isPresent()) {
            listener.onAppOpenAttribution(appOpenAttribution.get());
        }

        if (appOpenAttributionError.isPresent()) {
            listener.onAttributionFailure(appOpenAttributionError.get());
        }
    }

    private void sendEnrichedEvent(String eventName, Map<String, Object> params) {
        // The event is logged inside the device-id callback, so it may be sent after this method
        // returns; the params map is copied, so the caller's map is not changed.
        MRGSDevice.getInstance().getOpenUDID(deviceId -> {
            Map<String, Object> updatedEventValue =
                    params != null ? new HashMap<>(params) : new HashMap<>();
            updatedEventValue.put("sender", "client");
            updatedEventValue.put("mrgs_device_id", deviceId);

            String userId = MRGSUsers.getInstance().getCurrentUserId();
            // The user id is added only when it is not empty; the device id and sender are always
            // added.
            if (MRGSStringUtils.isNotEmpty(userId)) {
                updatedEventValue.put("mrgs_user_id", userId);
            }

            AppsFlyerLib.getInstance().logEvent(context, eventName, updatedEventValue);
        });
    }

    /**
     * Sends the DMA start event to both the library's tracker and AppsFlyer. It runs only when TCF
     * waiting is configured and a TCF type is cached. Automatic TCF sends the TCF string, while
     * manual TCF sends the four consent fields, with null fields sent as empty strings.
     */
    private void sendTCFAnalytics() {

        if (appsFlyerParams.getWaitForTCF() <= 0) {
            return;
        }

        final TCFType tcfType = storage.readTCFType();

        if (tcfType == null) {
            return;
        }

        final Map<String, Object> params = new HashMap<>();

        if (startedByTimerEnd) {
            params.put("startedByTimer", "true");
            params.put("waitForTCF", appsFlyerParams.getWaitForTCF());
        }

        if (tcfType == TCFType.AUTOMATIC) {
            params.put("tcfString", MRGS.getTCFString(context));
        } else if (tcfType == TCFType.MANUAL) {
            AppsFlyerConsent consent = storage.readConsent();
            // No cached consent is read as a user not subject to GDPR, the same default
            // setConsentFromCacheIfExist uses.
            if (consent == null) {
                consent = new AppsFlyerConsent(false);
            }

            final Object isUserSubjectToGDPR = consent.isUserSubjectToGDPR();
            final Object dataUsage = consent.getHasConsentForDataUsage();
            final Object adsPersonalization = consent.getHasConsentForAdsPersonalization();
            final Object adStorage = consent.getHasConsentForAdStorage();

            params.put("isUserSubjectToGDPR", isUserSubjectToGDPR == null ? "" : isUserSubjectToGDPR);
            params.put("dataUsage", dataUsage == null ? "" : dataUsage);
            params.put("adsPersonalization", adsPersonalization == null ? "" : adsPersonalization);
            params.put("adStorage", adStorage == null ? "" : adStorage);
        }

        Tracker.getInstance().trackStat(EVENT_DMA, params);
        // Goes through sendEvent, so it is queued if the SDK is still waiting for a customer user
        // id.
        sendEvent(EVENT_DMA, params);
    }

    /**
     * Applies a cached consent decision to the SDK before it starts; with no cached type nothing
     * is set, and the SDK starts without consent data.
     */
    private void setConsentFromCacheIfExist() {
        final TCFType tcfType = storage.readTCFType();
        if (tcfType != null) {
            if (tcfType == TCFType.AUTOMATIC) {
                MRGSLog.d(TAG + " Set automatic TCF consent from cache");
                AppsFlyerLib.getInstance().enableTCFDataCollection(true);
            } else if (tcfType == TCFType.MANUAL) {
                AppsFlyerConsent consent = storage.readConsent();
                if (consent == null) {
                    MRGSLog.d(TAG + " Cached consent is null, set consent as nonGDPR");
                    consent = new AppsFlyerConsent(false);
                }

                MRGSLog.d(TAG + " Set manual TCF consent: " + consent);
                AppsFlyerLib.getInstance().setConsentData(consent);
            }
        }
    }

    private void setLastReportedTime(long time) {
        MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, time);
    }

    private void setSendSessionTimeEnabled() {
        MRGSSharedPreferences
                .newInstance(PREFS_FILE_NAME)
                .edit()
                .putBoolean(ENABLE_SEND_SESSION_TIME_KEY, true)
                .apply();
    }

    /**
     * The enabled check and the compareAndSet gate the body, so a second call does nothing. Cached
     * consent is applied before start, and an Activity is preferred over the given context when
     * one is current. After start, the parked customer-id action and the DMA event run.
     */
    private void startAppsflyer(Context activityContext) {
        if (isEnable() && isAppsflyerStarted.compareAndSet(false, true)) {

            if (appsFlyerParams.getWaitForTCF() > 0) {
                setConsentFromCacheIfExist();
            }

            Context context = activityContext;
            if (!(context instanceof Activity)) {
                Activity currentActivity = MRGService.getInstance().getCurrentActivity();
                if (currentActivity != null) {
                    context = currentActivity;
                }
            }

            MRGSLog.d(TAG + " AppsFlyer is started: " + context);
            AppsFlyerLib.getInstance().start(context);

            MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).start();

            // The volatile field is read once into a local and cleared before the call, so the
            // parked action runs only once.
            final Consumer<Context> pendingCustomerIdMethod = pendingLogSession;
            if (pendingCustomerIdMethod != null) {
                pendingLogSession = null;
                pendingCustomerIdMethod.accept(context);
            }

            if (needToSendTCFAnalyticsAfterStart) {
                sendTCFAnalytics();
            }
        }
    }

    /**
     * waitTime is in seconds, for example 5 becomes a 5000 ms delay. On expiry the timer sets GDPR
     * consent with both consents denied. Because runningTCFTimer is still set at that point,
     * setConsentData stops the timer and starts the SDK.
     */
    private void startTCFTimer(long waitTime) {
        MRGSLog.d(TAG + " TCF timer started");
        // Cancels any earlier timer, so only one is pending at a time.
        stopTCFTimer();
        Runnable timer = () -> {
            MRGSLog.d(TAG + " TCF timer ended");
            startedByTimerEnd = true;
            setConsentData(new AppsFlyerConsent(true, false, false));
        };

        runningTCFTimer = timer;
        handler.postDelayed(timer, waitTime * 1000L);
    }

    private void stopTCFTimer() {
        final Runnable timer = runningTCFTimer;
        if (timer != null) {
            handler.removeCallbacks(timer);
            runningTCFTimer = null;

            MRGSLog.d(TAG + " TCF timer stopped");
        }
    }

    /**
     * Stores the context and params first, which makes isEnable true. It configures the SDK before
     * init because OAID collection and anonymizing are passed to the SDK here. A later
     * setCollectOaid call has no effect on the SDK.
     */
    void init(Context context, MRGSAppsFlyerParams appsFlyerParams, boolean wasCreateBySDK) {

        this.context = context;
        this.appsFlyerParams = appsFlyerParams;

        debug("init");

        AppsFlyerLib.getInstance().setHost("", APPSFLYER_HOST);

        checkSendSessionTimeEnabled();

        // Anonymizes the user when the instance was created by the SDK.
        AppsFlyerLib.getInstance().anonymizeUser(wasCreateBySDK);
        AppsFlyerLib.getInstance().setCollectOaid(needCollectOaid);
        AppsFlyerLib.getInstance().init(appsFlyerParams.getDevKey(), conversionListenerProxy, context.getApplicationContext());

        MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).initialized();

        if (appsFlyerParams.isDebuggable()) {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.DEBUG);
        }

        final String oneLinkUrl = appsFlyerParams.getAppInviteOneLink();
        if (MRGSStringUtils.isNotEmpty(oneLinkUrl)) {
            MRGSLog.d("MRGSAppsFlyer setAppInviteOneLink: " + oneLinkUrl);
            AppsFlyerLib.getInstance().setAppInviteOneLink(oneLinkUrl);
        }

        // When the device id is used, it becomes the customer id. Otherwise the current user id is
        // used, or, if there is none and waiting is configured, the SDK is told to wait and events
        // queue until setCustomerUserId.
        if (isMRGSUserIdEnabled) {
            if (appsFlyerParams.shouldUseDeviceIdAsUserId()) {
                MRGSDevice.getInstance().getOpenUDID(deviceId -> {
                    AppsFlyerLib.getInstance().setCustomerUserId(deviceId);
                    MRGSLog.d("MRGSAppsFlyer.init setCustomerUserId: " + deviceId);
                });
            } else {
                final String userId = MRGSUsers.getInstance().getCurrentUserId();
                if (userId != null) {
                    AppsFlyerLib.getInstance().setCustomerUserId(userId);
                } else if (appsFlyerParams.getWaitForCustomerUserIdEnabled()) {
                    MRGSLog.d("MRGSAppsFlyer wait customer user Id enabled");
                    isStillWaitForCustomerUserId = true;
                    AppsFlyerLib.getInstance().waitForCustomerUserId(true);
                }
            }
        }

        if (appsFlyerParams.isUnifiedDeepLinkingEnabled()) {
            setDeepLinkListener(this);
        }

        // The timer starts only when TCF waiting is configured and no decision is cached; with a
        // cache, start() starts the SDK at once using the cached consent.
        if (appsFlyerParams.getWaitForTCF() > 0 && !storage.hasTcfCache()) {
            startTCFTimer(appsFlyerParams.getWaitForTCF());
        }

        // The status listener is set before initialize, so statuses reported from then on reach
        // onConsentCollectionChanged.
        kt.setOnConsentCollectionChangedListener(this::onConsentCollectionChanged);
        kt.initialize(context, appsFlyerParams);
    }

    /**
     * Enabled means init has run with params; all public actions check this first.
     */
    boolean isEnable() {
        return appsFlyerParams != null;
    }

    boolean isForwardMetricsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardMetricsEnabled();
    }

    boolean isForwardPaymentsEnabled() {
        return appsFlyerParams != null && appsFlyerParams.isForwardPaymentsEnabled();
    }

    /**
     * The cache is written before the enabled check, so a decision made before init is used by
     * init, which then skips the timer. After init the SDK is started here only when the timer is
     * holding it back; otherwise start() does it.
     */
    @Override
    public void onCMPConsentCollectionFinished() {
        MRGSLog.d(TAG + " Setting automatic TCF");

        if (!storage.hasTcfCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }

        storage.write(TCFType.AUTOMATIC);

        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }

        if (runningTCFTimer != null) {
            MRGSLog.d(TAG + " Start AppsFlyer from automatic TCF");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    /**
     * Keeps only the latest result until setDeepLinkListener delivers it.
     */
    @Override
    public void onDeepLinking(DeepLinkResult deepLinkResult) {
        this.ownDeepLinkResult = deepLinkResult;
        MRGSLog.vp("DeepLink set own result");
    }

    @Override
    public void sendEvent(String event, String params) {
        // String params are parsed into a map and sent through the map overload.
        if (isEnable()) {
            sendEvent(event, MRGSJson.mapWithString(params));
        }
    }

    /**
     * Before init the event is dropped. While waiting for a customer user id it is queued, and
     * otherwise it is sent enriched.
     */
    @Override
    public void sendEvent(String event, Map params) {
        if (!isEnable()) {
            debug("sendEvent skipped, cause: AF isn't initialized yet - " + event + " = " + params);
            return;
        }

        if (isStillWaitForCustomerUserId) {
            MRGSLog.d(TAG + "#sendEvent postponed, cause waitForCustomerUserId mode is active.");
            MRGSLog.d(TAG + "#sendEvent cache event - " + event + " = " + params);
            missedEvents.add(new Pair<>(event, params));
            return;
        }

        debug("sendEvent " + event + " = " + params);
        sendEnrichedEvent(event, params);
    }

    /**
     * Sends af_purchase with sorted keys through sendEvent, so it gets the same enrichment and
     * queueing; the currency code is also set on the SDK.
     */
    void sendPurchase(String identifier, String info, String currency, int value, double price) {

        if (isEnable()) {
            debug("sendPurchase: " + price + " " + currency);

            Map<String, Object> purchaseData = new TreeMap<>();
            purchaseData.put("af_content_id", identifier);
            purchaseData.put("af_order_id", info);
            purchaseData.put("af_currency", currency);
            purchaseData.put("af_quantity", value);
            purchaseData.put("af_revenue", price);
            AppsFlyerLib.getInstance().setCurrencyCode(currency);
            sendEvent("af_purchase", purchaseData);
        }
    }

    /**
     * Only takes effect when called before init, which passes the flag to the SDK.
     */
    void setCollectOaid(boolean collectOaid) {
        this.needCollectOaid = collectOaid;
    }

    /**
     * Stores the consent as a manual TCF decision even before init. After init it starts the
     * held-back SDK when the timer is running. A first decision also marks the DMA event to be
     * sent after start.
     */
    @Override
    public void setConsentData(AppsFlyerConsent afConsent) {
        Preconditions.checkNotNull(afConsent, "AppsFlyerConsent cannot be null.");
        MRGSLog.d(TAG + " consent was set: " + afConsent);

        if (!storage.hasTcfCache()) {
            needToSendTCFAnalyticsAfterStart = true;
        }

        storage.write(TCFType.MANUAL, afConsent);

        if (!isEnable()) {
            MRGSLog.d(TAG + " MRGSAnalytics wasn't initialized yet.");
            return;
        }

        if (runningTCFTimer != null) {
            MRGSLog.d(TAG + "Start apps flyer from set consent");
            stopTCFTimer();
            startAppsflyer(context);
        }
    }

    @Override
    public void setConversionListener(MRGSAppsFlyerConversionListener conversionListener) {
        this.conversionListener = Optional.of(conversionListener);
        sendConversionDataIfNeeded(conversionListener);
    }

    public void setCustomerUserId(String userId) {
        MRGSLog.function();

        // Customer ids come from here only after init, when MRGS user ids are on and the device id
        // is not used instead; init itself takes the current user's id.
        if (!isMRGSUserIdEnabled || !isEnable() || appsFlyerParams.shouldUseDeviceIdAsUserId()) {
            return;
        }

        if (!isStillWaitForCustomerUserId) {
            MRGSLog.d(TAG + "#setCustomerUserId: " + userId);
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
            return;
        }

        // The wait flag is cleared before resending, so resent events go straight to the SDK
        // instead of being queued again.
        final Consumer<Context> consumer = (handleContext) -> {
            isStillWaitForCustomerUserId = false;
            MRGSLog.d(TAG + "#setCustomerIdAndLogSession: " + userId);
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(userId, handleContext);
            resendMissedEvents();
        };

        // If the SDK has started, the id is set and the session logged now; otherwise the action
        // is parked, replacing any earlier parked id.
        if (isAppsflyerStarted.get()) {
            consumer.accept(MRGService.getAppContext());
        } else {
            MRGSLog.d(TAG + "#setCustomerIdAndLogSession - 'postponed' and will be called later");
            pendingLogSession = consumer;
        }
    }

    @Override
    public void setDeepLinkListener(DeepLinkListener listener) {
        // The given listener replaces this instance as the SDK's deep-link subscriber; a result
        // received earlier is delivered once and then cleared.
        AppsFlyerLib.getInstance().subscribeForDeepLink(listener);
        if (ownDeepLinkResult != null) {
            listener.onDeepLinking(ownDeepLinkResult);
            ownDeepLinkResult = null;
        }
    }

    /**
     * Starts the SDK only when no TCF timer is running; while one runs, a consent decision or the
     * timer expiry starts it instead.
     */
    void start(Activity activity) {
        if (isEnable()) {
            if (runningTCFTimer == null) {
                startAppsflyer(activity);
            }
        }
    }

    /**
     * Sends each milestone once when the total session time crosses it. For example, last reported
     * 1500 s and total 4000 s sends the 30 and 60 minute events. The 10 minute event is skipped
     * because 1500 is not below 600, and 90 and 180 minutes are not reached.
     */
    void trackTotalSession() {

        if (!isEnable()) {
            MRGSLog.d("MRGSAppsFlyer track total session skipped, case: MRGSAnalytics wasn't initialised.");
            return;
        }

        if (!isSendSessionTimeEnabled()) {
            MRGSLog.d("MRGSAppsFlyer sending session time is disabled.");
            return;
        }

        // Casts to the implementation class to read the total session time in seconds.
        final MRGSApplicationImpl app = (MRGSApplicationImpl) MRGSApplication.getInstance();
        final long totalSessionTimeSeconds = app.getTotalSessionTime();

        MRGSLog.d(String.format(Locale.ENGLISH,
                "Received cumulative session time AppsFlyer - %d min. Last reported - %d min.",
                totalSessionTimeSeconds / 60,
                getLastReportedTime() / 60
        ));

        if (totalSessionTimeSeconds >= TEN_MINUTES &&
                getLastReportedTime() < TEN_MINUTES) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_10_MIN, (Map) null);
        }

        if (totalSessionTimeSeconds >= THIRTY_MINUTES &&
                getLastReportedTime() < THIRTY_MINUTES) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_30_MIN, (Map) null);
        }

        if (totalSessionTimeSeconds >= ONE_HOUR &&
                getLastReportedTime() < ONE_HOUR) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_60_MIN, (Map) null);
        }

        if (totalSessionTimeSeconds >= NINETY_MINUTES &&
                getLastReportedTime() < NINETY_MINUTES) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_90_MIN, (Map) null);
        }

        if (totalSessionTimeSeconds >= THREE_HOURS &&
                getLastReportedTime() < THREE_HOURS) {
            sendEvent(EVENT_SESSIONS_TOTAL_TIME_180_MIN, (Map) null);
        }

        // Stored on every call, so the next call compares against this total.
        setLastReportedTime(totalSessionTimeSeconds);
    }

}
