/*
 * Reports purchases, ad revenue, cumulative play time and custom events to Firebase Analytics, on
 * top of values stored by the MRGS service. init must run first, because it creates the
 * FirebaseAnalytics instance that every logging method calls through. Purchases arrive through
 * either trackPurchase overload and are built into one bundle by sendPurchase. That bundle is then
 * sent as a base event, as price-tier events and as registration-window events, with the windows
 * measured from a registration time read from stored, encoded app info. onAppStart compares the
 * stored cumulative session time with the total saved at the previous check, so a milestone
 * already passed then is not sent again.
 */
package games.my.mrgs.firebase.internal;

import android.content.Context;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FirebaseAnalyticsImpl extends MRGSFirebaseAnalytics {

    /**
     * Sent as the standard CURRENCY parameter beside VALUE, while the store's own currency travels
     * separately in currency_local.
     */
    private static final String VALID_PURCHASE_CURRENCY_DEFAULT = "USD";

    /**
     * Registration windows in seconds, compared against MRGS.timeUnix() deltas: DAY is 86400, and
     * MONTH covers 28 days, not a calendar month.
     */
    private static final long DAY = TimeUnit.DAYS.toSeconds(1);
    private static final long WEEK = TimeUnit.DAYS.toSeconds(7);
    private static final long TWO_WEEKS = TimeUnit.DAYS.toSeconds(14);
    private static final long MONTH = TimeUnit.DAYS.toSeconds(28);
    private static final long THREE_MONTHS = TimeUnit.DAYS.toSeconds(90);

    /**
     * Play-time thresholds in seconds, compared against the stored cumulative session time; for
     * example, HALF_HOUR is 1800.
     */
    private static final long HALF_HOUR = TimeUnit.MINUTES.toSeconds(30);
    private static final long ONE_HOUR = TimeUnit.HOURS.toSeconds(1);
    private static final long TWO_HOURS = TimeUnit.HOURS.toSeconds(2);
    private static final long THREE_HOURS = TimeUnit.HOURS.toSeconds(3);

    /**
     * Stays null until init assigns it, and the logging methods call it directly, so init has to
     * come first.
     */
    @Nullable
    private FirebaseAnalytics firebaseAnalytics;

    private static final String VALID_PURCHASE = "mrgs_valid_inapp_purchase";
    private static final String VALID_PURCHASE_100_DOLLARS_PLUS = "mrgs_valid_inapp_100_dollars_plus";
    private static final String VALID_PURCHASE_50_DOLLARS_PLUS = "mrgs_valid_inapp_50_dollars_plus";
    private static final String VALID_PURCHASE_10_DOLLARS_PLUS = "mrgs_valid_inapp_10_dollars_plus";
    private static final String VALID_PURCHASE_5_DOLLARS_PLUS = "mrgs_valid_inapp_5_dollars_plus";

    private static final String VALID_PURCHASE_PRICE_LOCAL = "price_local";
    private static final String VALID_PURCHASE_CURRENCY_LOCAL = "currency_local";
    private static final String VALID_PURCHASE_FIRST_PAYMENT = "is_first_payment";

    private static final String FIRST_DAY_PURCHASE = "Purchases1D";
    private static final String FIRST_WEEK_PURCHASE = "Purchases7D";
    private static final String FIRST_TWO_WEEKS_PURCHASE = "Purchases14D";
    private static final String FIRST_MONTH_PURCHASE = "Purchases28D";
    private static final String THREE_MONTH_PURCHASE = "Purchases90D";

    private static final String UNIQUE_DAY_PURCHASE = "UniquePurchases1d";
    private static final String UNIQUE_WEEK_PURCHASE = "UniquePurchases7d";
    private static final String UNIQUE_TWO_WEEKS_PURCHASE = "UniquePurchases14d";
    private static final String UNIQUE_MONTH_PURCHASE = "UniquePurchases28d";
    private static final String UNIQUE_THREE_MONTH_PURCHASE = "UniquePurchases90d";

    private static final String EVENT_SESSIONS_TOTAL_TIME_30_MIN = "mrgs_cumulative_session_time_30min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_60_MIN = "mrgs_cumulative_session_time_60min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_120_MIN = "mrgs_cumulative_session_time_120min";
    private static final String EVENT_SESSIONS_TOTAL_TIME_180_MIN = "mrgs_cumulative_session_time_180min";

    /**
     * Keys into MRGS user defaults. allSessionKey holds the total session seconds, ServiceAppKey
     * holds an encoded app-info archive, and RegisterTimeKey names a field inside that archive.
     * The last key holds the total as of the previous check.
     */
    private final static String allSessionKey                     = "allSessionKey";
    private final static String ServiceAppKey                     = "MRGServiceApplication";
    private final static String RegisterTimeKey                   = "applicationRegisterTime";
    private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "games.my.mrgs.firebase:last_reported_total_session_time";

    /**
     * Limits the play-time check in onAppStart to once per instance, even if the app is started
     * several times.
     */
    private boolean isEventSessionsSent = false;

    private final FirebaseAnalyticsKt kt = new FirebaseAnalyticsKt(this);

    @Override
    public void getAppInstanceId(final Consumer<String> callback) {
        // Completes asynchronously. On failure the callback still fires, but with an empty string,
        // and the exception message is only logged.
        firebaseAnalytics.getAppInstanceId().addOnCompleteListener(task -> {
            String instanceId = "";
            if (task.isSuccessful())
                instanceId = task.getResult();
            else
                MRGSLog.d(task.getException().getMessage());
            callback.accept(instanceId);
        });
    }

    private boolean isSendAdRevenueEnabled() {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        // A missing remote config counts as disabled, so no ad revenue is sent until a config has
        // been received.
        return config != null && config.isFbAdRevenueReportingEnabled();
    }

    @Nullable
    private MRGSMap loadAppInfo(final String data) {
        // Decoding runs in three steps: Base64 text to bytes, then MRGS.decode with a key from
        // MRGSDefine, then unarchiving. Any result that is not an MRGSMap gives null.
        byte[] archive = Base64.decode(data, Base64.DEFAULT);
        byte[] bytes = MRGS.decode(archive, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        Object object = MRGSArchive.unarchiveObjectWithData(bytes);
        if (object instanceof MRGSMap) {
            return (MRGSMap) object;
        }
        return null;
    }

    private long loadTotalSessionTime() {
        // Returns 0 when no total has ever been stored, so a fresh install crosses no threshold.
        return MRGS.getUserDefaults(allSessionKey, 0);
    }

    private void sendPurchase(@NonNull final String idProduct,
                              final double priceLocal,
                              @NonNull final String currencyLocal,
                              final double price,
                              final int quantity,
                              final boolean isFirstPayment,
                              final boolean isTestPurchase) {
        MRGSLog.function();

        Bundle bundle = new Bundle();
        bundle.putString("sku", idProduct);
        bundle.putDouble(VALID_PURCHASE_PRICE_LOCAL, priceLocal);
        bundle.putString(VALID_PURCHASE_CURRENCY_LOCAL, currencyLocal);
        bundle.putInt(VALID_PURCHASE_FIRST_PAYMENT, isFirstPayment ? 1 : 0);
        bundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);
        // VALUE is the total for the whole quantity; for example, 2 × 4.99 = 9.98. A test purchase
        // reports 0 so it adds no revenue, though the tier events below still see the unit price.
        double purchasePrice = isTestPurchase ? 0 : quantity * price;
        bundle.putDouble(FirebaseAnalytics.Param.VALUE, purchasePrice);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, VALID_PURCHASE_CURRENCY_DEFAULT);

        MRGSLog.d(String.format("MRGSFirebase: Sending event - %s with parameters - %s",
                VALID_PURCHASE, bundle));

        firebaseAnalytics.logEvent(VALID_PURCHASE, bundle);
        // Tiers are chosen by the unit price alone, not by quantity × price, and test purchases
        // are not zeroed here.
        sendValidPurchaseEvent(price);

        // -1 means no readable registration time, which skips every window event below.
        int registerTime = getRegisterTime();
        if (registerTime >= 0) {
            // The windows nest, so one purchase can fire several of them. A purchase 3 days after
            // registration fires the 7D, 14D, 28D and 90D events but not 1D, and a same-day
            // purchase fires all five. The Unique variants fire only for a first payment, and
            // every window event reuses the same bundle.
            if (isFirstDayAfterRegistration(registerTime)) {
                MRGSLog.d("MRGSFirebase " + FIRST_DAY_PURCHASE);
                firebaseAnalytics.logEvent(FIRST_DAY_PURCHASE, bundle);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_DAY_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_DAY_PURCHASE, bundle);
                }
            }

            if (isFirstWeekAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_WEEK_PURCHASE, bundle);
                MRGSLog.d("MRGSFirebase " + FIRST_WEEK_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_WEEK_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_WEEK_PURCHASE, bundle);
                }
            }

            if (isTwoWeeksAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_TWO_WEEKS_PURCHASE, bundle);
                MRGSLog.d("MRGSFirebase " + FIRST_TWO_WEEKS_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_TWO_WEEKS_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_TWO_WEEKS_PURCHASE, bundle);
                }
            }

            if (isFirstMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(FIRST_MONTH_PURCHASE, bundle);
                MRGSLog.d("MRGSFirebase " + FIRST_MONTH_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_MONTH_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_MONTH_PURCHASE, bundle);
                }
            }

            if (isThreeMonthAfterRegistration(registerTime)) {
                firebaseAnalytics.logEvent(THREE_MONTH_PURCHASE, bundle);
                MRGSLog.d("MRGSFirebase " + THREE_MONTH_PURCHASE);
                if (isFirstPayment) {
                    MRGSLog.d("MRGSFirebase " + UNIQUE_THREE_MONTH_PURCHASE);
                    firebaseAnalytics.logEvent(UNIQUE_THREE_MONTH_PURCHASE, bundle);
                }
            }
        } else {
            MRGSLog.d("MRGSFirebase no register time");
        }
    }

    private void sendValidPurchaseEvent(double price) {
        // Each threshold sits 0.2 below a round amount, so a price such as 4.99 still counts. The
        // checks are cumulative: a price of 12.0 fires both the 5-plus and the 10-plus events.
        if (price > 4.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_5_DOLLARS_PLUS, null);
            MRGSLog.d("Sending action - " + VALID_PURCHASE_5_DOLLARS_PLUS);
        }
        if (price > 9.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_10_DOLLARS_PLUS, null);
            MRGSLog.d("Sending action - " + VALID_PURCHASE_10_DOLLARS_PLUS);
        }
        if (price > 49.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_50_DOLLARS_PLUS, null);
            MRGSLog.d("Sending action - " + VALID_PURCHASE_50_DOLLARS_PLUS);
        }
        if (price > 99.8) {
            firebaseAnalytics.logEvent(VALID_PURCHASE_100_DOLLARS_PLUS, null);
            MRGSLog.d("Sending action - " + VALID_PURCHASE_100_DOLLARS_PLUS);
        }
    }

    private void trackTotalSession() {
        long totalSessionTime = loadTotalSessionTime();
        long lastReportedTime = MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);
        MRGSLog.vp(String.format(Locale.ENGLISH,
                "Received cumulative session time - %d min. Last reported - %d min.",
                totalSessionTime / 60, lastReportedTime / 60));
        // An event fires only when the threshold lies between the last saved total and the current
        // one. For example, a total of 4000 with 1500 last saved fires the 30-minute and 60-minute
        // events.
        if (totalSessionTime >= HALF_HOUR && lastReportedTime < HALF_HOUR) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_30_MIN, null);
        }
        if (totalSessionTime >= ONE_HOUR && lastReportedTime < ONE_HOUR) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_60_MIN, null);
        }
        if (totalSessionTime >= TWO_HOURS && lastReportedTime < TWO_HOURS) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_120_MIN, null);
        }
        if (totalSessionTime >= THREE_HOURS && lastReportedTime < THREE_HOURS) {
            firebaseAnalytics.logEvent(EVENT_SESSIONS_TOTAL_TIME_180_MIN, null);
        }
        // The total is saved even when no event fired, so the next check compares against it
        // rather than against an older value.
        MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, totalSessionTime);
    }

    // region public methods
    void onAppStart() {
        if (!isEventSessionsSent) {
            isEventSessionsSent = true;
            trackTotalSession();
        }
    }

    @Override
    public void sendEvent(@NonNull final String event, @NonNull final Bundle params) {
        MRGSLog.function();
        // An empty event name or a null bundle is dropped without logging.
        if (!MRGSStringUtils.isEmpty(event) && params != null) {
            firebaseAnalytics.logEvent(event, params);
        }
    }

    @Override
    public void sendEvent(@NonNull final String event, @NonNull final Map<String, Object> params) {
        MRGSLog.function();
        if (!MRGSStringUtils.isEmpty(event) && params != null) {
            Bundle bundle = new Bundle();
            // Only String, Integer, Boolean and Float values are copied; entries with any other
            // value type, such as Long or Double, are skipped.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() instanceof String) {
                    bundle.putString(entry.getKey(), (String) entry.getValue());
                }
                if (entry.getValue() instanceof Integer) {
                    bundle.putInt(entry.getKey(), (Integer) entry.getValue());
                }
                if (entry.getValue() instanceof Boolean) {
                    bundle.putBoolean(entry.getKey(), (Boolean) entry.getValue());
                }
                if (entry.getValue() instanceof Float) {
                    bundle.putFloat(entry.getKey(), (Float) entry.getValue());
                }
            }
            // Goes through the Bundle overload, which repeats the name check.
            sendEvent(event, bundle);
        }
    }

    @Override
    public void setUserProperty(@NonNull final String property, @NonNull final String value) {
        firebaseAnalytics.setUserProperty(property, value);
    }

    @Override
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        MRGSLog.d(TAG + "#setAnalyticsCollectionEnabled: " + enabled);
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public void setConsent(@NonNull final Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> statuses) {
        MRGSLog.d(TAG + "#setConsent: " + statuses);
        firebaseAnalytics.setConsent(statuses);
    }

    void trackPurchase(final String purchaseItem, final double price, final int quantity, final boolean isFirstPayment, final boolean isTestPurchase) {
        // purchaseItem is a JSON product record. All four fields must be present or nothing is
        // sent, and type is only checked for presence.
        MRGSMap purchaseRecord = MRGSJson.mapWithString(purchaseItem);
        if (purchaseRecord != null) {
            Object productId = purchaseRecord.get("productId");
            Object priceMicros = purchaseRecord.get("price_amount_micros");
            Object currencyLocal = purchaseRecord.get("price_currency_code");
            Object type = purchaseRecord.get("type");
            if (productId != null && priceMicros != null && currencyLocal != null && type != null) {
                // price_amount_micros is in millionths of the currency unit
                double priceLocal = Double.parseDouble(priceMicros.toString()) * 1e-06;
                String currency = currencyLocal.toString();
                sendPurchase((String) productId, priceLocal, currency, price, quantity, isFirstPayment, isTestPurchase);
            }
        }
    }

    void trackPurchase(final String productId, final double priceLocal, final String currencyLocal, final double price, final int quantity, final boolean isFirstPayment, final boolean isTestPurchase) {
        // Only null values are rejected here; priceLocal is passed through as given.
        if (productId != null && currencyLocal != null) {
            sendPurchase(productId, priceLocal, currencyLocal, price, quantity, isFirstPayment, isTestPurchase);
        }
    }

    void init(Context context) {
        // The default FirebaseApp is initialized before FirebaseAnalytics.getInstance is called,
        // and kt.initialize runs after firebaseAnalytics is assigned.
        FirebaseApp.initializeApp(context);
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        kt.initialize();
    }

    void logAdRevenue(final String source, final String platform,
                      final String currency, final double adImpressionsRevenue,
                      final Map<String, String> properties) {
        if (!isSendAdRevenueEnabled()) {
            return;
        }
        Bundle eventParams = new Bundle();
        eventParams.putString("ad_source", source);
        eventParams.putString("ad_platform", platform);
        eventParams.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        eventParams.putDouble(FirebaseAnalytics.Param.VALUE, adImpressionsRevenue);
        // Properties never overwrite the four fixed keys; for example, a property named "value" is
        // ignored and the revenue stays.
        if (properties != null && !properties.isEmpty()) {
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                if (!eventParams.containsKey(entry.getKey())) {
                    eventParams.putString(entry.getKey(), entry.getValue());
                }
            }
        }
        // Goes through sendEvent, so the same empty-name and null-bundle check applies.
        sendEvent("ad_impression", eventParams);
        MRGSLog.d(TAG + " send event: ad_impression with params: " + eventParams);
    }
    // endregion

    // region package
    int getRegisterTime() {
        String archive = MRGS.getUserDefaults(ServiceAppKey, null);
        MRGSMap application = archive == null ? null : loadAppInfo(archive);
        // Returns -1 in three cases: when nothing is stored, when the archive does not decode to a
        // map, or when the map lacks the key.
        return application == null ? -1 : (int) application.get(RegisterTimeKey, -1);
    }

    boolean isFirstDayAfterRegistration(final int registerTime) {
        // A registration time in the future gives a negative delta and so returns false. The bound
        // is inclusive, so exactly 86400 seconds still counts as the first day.
        int delta = MRGS.timeUnix() - registerTime;
        return delta >= 0 && delta <= DAY;
    }

    boolean isFirstWeekAfterRegistration(final int registerTime) {
        int delta = MRGS.timeUnix() - registerTime;
        return delta >= 0 && delta <= WEEK;
    }

    boolean isTwoWeeksAfterRegistration(final int registerTime) {
        int delta = MRGS.timeUnix() - registerTime;
        return delta >= 0 && delta <= TWO_WEEKS;
    }

    boolean isFirstMonthAfterRegistration(final int registerTime) {
        int delta = MRGS.timeUnix() - registerTime;
        return delta >= 0 && delta <= MONTH;
    }

    boolean isThreeMonthAfterRegistration(final int registerTime) {
        int delta = MRGS.timeUnix() - registerTime;
        return delta >= 0 && delta <= THREE_MONTHS;
    }
    // endregion
}
