// Stand-in for the AppsFlyer SDK's AppsFlyerLib: not the real SDK. It records what the calling code
// gives it and answers from that; it sends nothing and resolves no attribution or deep link: a
// test's own call hands conversion data or a deep link result to the listeners it was given.
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.deeplink.DeepLinkListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AppsFlyerLib {
    private static final String PREFS_NAME = "com.appsflyer.stand_in";
    private static final String UID_KEY = "uid";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** One logged event: its name and the values it was given. */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;

        LoggedEvent(String name, Map<String, Object> values) {
            this.name = name;
            this.values = values;
        }
    }

    private final List<LoggedEvent> loggedEvents = Collections.synchronizedList(new ArrayList<>());
    private volatile String devKey;
    private volatile AppsFlyerConversionListener conversionListener;
    private volatile DeepLinkListener deepLinkListener;
    private volatile String hostPrefix;
    private volatile String hostName;
    private volatile boolean anonymized;
    private volatile boolean debugLog;
    private volatile AFLogger.LogLevel logLevel;
    private volatile boolean collectOaid;
    private volatile boolean collectingOaid;
    private volatile String oneLinkId;
    private volatile boolean waitingForCustomerUserId;
    private volatile String currencyCode;
    private volatile boolean tcfDataCollection;
    private volatile AppsFlyerConsent consentData;
    private volatile String uninstallToken;
    private volatile Map<String, Object> additionalData;
    private int sessions;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    /** The version of the AppsFlyer API this stand-in follows (its consent API), in the SDK's "version: X" form. */
    public String getSdkVersion() {
        return "version: 6.16.1";
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener conversionListener, Context context) {
        this.devKey = devKey;
        this.conversionListener = conversionListener;
        // As in the SDK it stands for, the OAID setting is read at init.
        this.collectingOaid = collectOaid;
        return this;
    }

    /** Starts a session; while waiting for a customer user id the session is held back. */
    public synchronized void start(Context context) {
        if (!waitingForCustomerUserId) {
            sessions++;
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        loggedEvents.add(new LoggedEvent(eventName, eventValues != null ? new HashMap<>(eventValues) : null));
    }

    /** The id made for this install on first use, kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (this) {
            String uid = prefs.getString(UID_KEY, null);
            if (uid == null) {
                uid = System.currentTimeMillis() + "-" + UUID.randomUUID().getMostSignificantBits();
                prefs.edit().putString(UID_KEY, uid).apply();
            }
            return uid;
        }
    }

    public void setHost(String hostPrefix, String hostName) {
        this.hostPrefix = hostPrefix;
        this.hostName = hostName;
    }

    public void anonymizeUser(boolean shouldAnonymize) {
        this.anonymized = shouldAnonymize;
    }

    public void setDebugLog(boolean shouldEnable) {
        this.debugLog = shouldEnable;
    }

    public void setLogLevel(AFLogger.LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setCollectOaid(boolean isCollect) {
        this.collectOaid = isCollect;
    }

    public void setAppInviteOneLink(String oneLinkId) {
        this.oneLinkId = oneLinkId;
    }

    public void setCustomerUserId(String id) {
        AppsFlyerProperties.getInstance().set(AppsFlyerProperties.APP_USER_ID, id);
    }

    public void waitForCustomerUserId(boolean wait) {
        this.waitingForCustomerUserId = wait;
    }

    /** Sets the customer user id, ends the wait for it and starts the held-back session. */
    public synchronized void setCustomerIdAndLogSession(String id, Context context) {
        setCustomerUserId(id);
        if (waitingForCustomerUserId) {
            waitingForCustomerUserId = false;
            sessions++;
        }
    }

    public void subscribeForDeepLink(DeepLinkListener deepLinkListener) {
        this.deepLinkListener = deepLinkListener;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void enableTCFDataCollection(boolean shouldCollect) {
        this.tcfDataCollection = shouldCollect;
    }

    public void setConsentData(AppsFlyerConsent consent) {
        this.consentData = consent;
    }

    public void updateServerUninstallToken(Context context, String token) {
        this.uninstallToken = token;
    }

    public void setAdditionalData(Map<String, Object> customData) {
        this.additionalData = customData != null ? new HashMap<>(customData) : null;
    }

    /** Test control: the conversion data the SDK would resolve, handed to the init listener. */
    public void deliverConversionData(Map<String, Object> data) {
        conversionListener.onConversionDataSuccess(data);
    }

    /** Test control: a resolved deep link, handed to the subscribed listener. */
    public void deliverDeepLink(com.appsflyer.deeplink.DeepLinkResult result) {
        deepLinkListener.onDeepLinking(result);
    }

    // Read by tests only: what the calling code handed over.

    public List<LoggedEvent> getLoggedEvents() {
        synchronized (loggedEvents) {
            return new ArrayList<>(loggedEvents);
        }
    }

    public synchronized int getSessionCount() {
        return sessions;
    }

    public boolean isCollectingOaid() {
        return collectingOaid;
    }

    public AppsFlyerConsent getConsentData() {
        return consentData;
    }

    public boolean isTCFDataCollectionEnabled() {
        return tcfDataCollection;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getUninstallToken() {
        return uninstallToken;
    }

    public Map<String, Object> getAdditionalData() {
        return additionalData;
    }
}
