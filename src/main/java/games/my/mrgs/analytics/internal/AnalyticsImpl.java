/*
 * Implements MRGSAnalytics by turning custom events, ad revenue, store purchases, subscriptions
 * and trials into calls on one AppsFlyerImpl wrapper that this object holds. init configures the
 * wrapper, switching OAID collection on only for Huawei and passing the anonymization setting.
 * start hands it an Activity. Each store-specific track method pulls fields out of that store's
 * product map and returns silently when a required field is missing. It then converts micro-unit
 * prices to currency units, applies test-purchase and discount pricing, and calls sendPurchase.
 * Subscriptions and trials go out as the named events af_subscribe and af_start_trial.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.HashMap;
import java.util.Map;

public final class AnalyticsImpl extends MRGSAnalytics {

    private static final String TAG = "MRGSAnalytics";

    /**
     * Every public and package method delegates to this single wrapper.
     */
    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();

    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return this.appsFlyer;
    }

    /**
     * Reads orderId from the Google purchase JSON and uses it as the transaction id. Unparsable
     * JSON, a missing key or a non-String value all give "", and the purchase is still sent with
     * that empty id.
     */
    private String getGoogleOrderId(String purchaseData) {
        try {
            MRGSMap purchaseDataDict = MRGSJson.mapWithString(purchaseData);
            if (purchaseDataDict != null) {
                return (String) purchaseDataDict.get("orderId", "");
            }
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Any failure to read transaction_id as a String yields "" rather than an exception.
     */
    private String getTransactionId(MRGSMap iapDict) {
        try {
            return (String) iapDict.get("transaction_id", "");
        } catch (Exception ignore) {
        }
        return "";
    }

    /**
     * Returns false, after logging and recording an integration problem, when params are null or
     * when the wrapper's init throws a RuntimeException. Returns true only after the wrapper's
     * init completes.
     */
    boolean init(Context context, MRGServiceParams serviceParams, MRGSAppsFlyerParams params) {

        //* Check mediation params
        if (params == null) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "AppsFlyerParams is null");
            MRGSLog.error(TAG + " initialisation failed, cause: AppsFlyerParams is null");
            return false;
        }

        // OAID collection is turned on only when the platform is Huawei; for every other platform
        // it is turned off.
        final boolean isHuawei = serviceParams.getPlatform() == MRGSPlatform.HUAWEI;
        this.appsFlyer.setCollectOaid(isHuawei);

        try {
            this.appsFlyer.init(context, params, serviceParams.isUserAnonymizationEnabled());
            return true;
        } catch (RuntimeException error) {
            MRGSIntegrationCheck.getInstance().addProblems(TAG, "init error: " + error);
            MRGSLog.error(TAG + " init error", error);
            return false;
        }
    }

    @Override
    public void sendEvent(String name, Map<String, Object> params) {
        this.appsFlyer.sendEvent(name, params);
    }

    /**
     * Sends ad revenue to AppsFlyer as af_ad_revenue when the settings turn forwardMetrics on.
     */
    public void logAdRevenue(String monetizationNetwork, String mediationNetwork, String currencyCode,
                             double revenue, @Nullable Map<String, String> params) {
        // Does nothing unless forwardMetrics was enabled in the AppsFlyer settings.
        if (!this.appsFlyer.isForwardMetricsEnabled()) return;

        // Copies the caller's map, so the caller's map is not modified. The four keys written
        // below overwrite any caller entries with the same names. For example, {"placement":"x"}
        // is sent with placement plus af_revenue, af_currency, monetization_network and
        // mediation_network.
        Map<String, Object> values = params != null ? new HashMap<>(params) : new HashMap<>();
        values.put("af_revenue", revenue);
        values.put("af_currency", currencyCode);
        values.put("monetization_network", monetizationNetwork);
        values.put("mediation_network", mediationNetwork);
        this.appsFlyer.sendEvent("af_ad_revenue", values);
    }

    void start(Activity activity) {
        this.appsFlyer.start(activity);
    }

    void trackAmazonPurchase(MRGSMap iapDict) {
        //* Gather parameters
        Object productIdentifier = iapDict.get("productIdentifier");
        Object priceAmount = iapDict.get("price_amount");
        Object priceCurrencyCode = iapDict.get("price_currency_code");
        Object productType = iapDict.get("type");
        // The quantity defaults to 1 when the map has no quantity.
        int quantity = (int) iapDict.get("quantity", 1);

        //* Check parameters
        //noinspection DuplicatedCode
        if (productIdentifier == null || priceAmount == null || productType == null) return;

        //* Send to AF
        String productId = productIdentifier.toString();
        String transactionId = getTransactionId(iapDict);
        String currencyCode = priceCurrencyCode == null ? null : priceCurrencyCode.toString();
        // A missing or empty currency falls back to USD instead of dropping the purchase; the
        // Google, Huawei and Samsung paths drop it instead.
        if (!MRGSStringUtils.isNotEmpty(currencyCode)) {
            currencyCode = "USD";
        }
        // The Amazon price is already in currency units, so it is parsed directly; for example
        // "0.99" becomes 0.99, with no micro conversion.
        double cost = Double.parseDouble(priceAmount.toString());

        this.appsFlyer.sendPurchase(productId, transactionId, currencyCode, quantity, cost);
    }

    void trackHuaweiPurchase(MRGSMap iapDict, boolean isTestPurchase) {
        //* Gather parameters
        Object productId = iapDict.get("productId");
        Object priceAmountMicros = iapDict.get("price_amount_micros");
        Object priceCurrencyCode = iapDict.get("price_currency_code");
        Object productType = iapDict.get("type");
        Object discountPrice = iapDict.get("discount_price");
        int quantity = (int) iapDict.get("quantity", 1);

        //* Check parameters
        //noinspection DuplicatedCode
        if (productId == null || priceAmountMicros == null || priceCurrencyCode == null || productType == null) {
            return;
        }

        //* Send to AF
        String orderId = productId.toString();
        String transactionId = getTransactionId(iapDict);
        // Converts micro units to currency units: 1990000 becomes 1.99.
        double cost = Double.valueOf(priceAmountMicros.toString()) * .000001;
        // discount_price is read through its string form; the billing handler stores it as a
        // double.
        double discountPriceValue = Double.valueOf(discountPrice.toString());
        String currencyCode = priceCurrencyCode.toString();
        //* Calculate price
        if (isTestPurchase) cost = 0.0d;
        //* send discountPrice for initial purchase
        else if (discountPriceValue != 0.0d) cost = discountPriceValue;

        // The final cost is 0 for a test purchase; otherwise a nonzero discount replaces the list
        // price. For example, 4990000 micros with a discount of 0.99 sends 0.99, and with a
        // discount of 0.0 sends 4.99.
        this.appsFlyer.sendPurchase(orderId, transactionId, currencyCode, quantity, cost);
    }

    /**
     * Generic path used when no store-specific map is available. It drops the purchase when the
     * product id, transaction id or currency is null, and passes quantity and cost through
     * unchanged.
     */
    void trackPurchase(String productId, String transactionId, @Nullable String currency, int quantity, double cost) {
        //* Check parameters
        if (productId == null || transactionId == null || currency == null) return;

        //* Send to AF
        this.appsFlyer.sendPurchase(productId, transactionId, currency, quantity, cost);
    }

    /**
     * Google Play path: purchaseItem is the product details JSON and purchaseData is the purchase
     * JSON that supplies the order id. If the product JSON does not parse, the method returns
     * without sending anything.
     */
    void trackPurchase(String purchaseItem, String purchaseData, int quantity, double discountPrice, boolean isTestPurchase) {
        final MRGSMap iapDict = MRGSJson.mapWithString(purchaseItem);
        if (iapDict == null) return;

        //* Gather parameters
        Object productId = iapDict.get("productId");
        Object priceAmountMicros = iapDict.get("price_amount_micros");
        Object priceCurrencyCode = iapDict.get("price_currency_code");
        Object productType = iapDict.get("type");

        //* Check parameters
        //noinspection DuplicatedCode
        if (productId == null || priceAmountMicros == null || priceCurrencyCode == null || productType == null) {
            return;
        }

        //* Send to AF
        String orderId = productId.toString();
        String transactionId = getGoogleOrderId(purchaseData);
        // The price arrives in micro units, for example 990000, which gives 0.99.
        double cost = Double.valueOf(priceAmountMicros.toString()) * .000001;
        //* For google play
        String currencyCode = priceCurrencyCode.toString();

        //* Calculate price
        if (isTestPurchase) cost = 0.0d;
        //* send discountPrice for initial purchase
        else if (discountPrice != 0.0d) cost = discountPrice;

        // Pricing follows the Huawei path: 0 for a test purchase, otherwise a nonzero
        // discountPrice from the caller replaces the converted price.
        this.appsFlyer.sendPurchase(orderId, transactionId, currencyCode, quantity, cost);
    }

    /**
     * The Samsung path handles its map exactly as the Huawei path does: the same keys, micro
     * conversion, discount_price override and test-purchase zeroing.
     */
    void trackSamsungPurchase(MRGSMap iapDict, boolean isTestPurchase) {
        //* Gather parameters
        Object productId = iapDict.get("productId");
        Object priceAmountMicros = iapDict.get("price_amount_micros");
        Object priceCurrencyCode = iapDict.get("price_currency_code");
        Object productType = iapDict.get("type");
        Object discountPrice = iapDict.get("discount_price");
        int quantity = (int) iapDict.get("quantity", 1);

        //* Check parameters
        //noinspection DuplicatedCode
        if (productId == null || priceAmountMicros == null || priceCurrencyCode == null || productType == null) {
            return;
        }

        //* Send to AF
        String orderId = productId.toString();
        String transactionId = getTransactionId(iapDict);
        double cost = Double.valueOf(priceAmountMicros.toString()) * .000001;
        double discountPriceValue = Double.valueOf(discountPrice.toString());
        String currencyCode = priceCurrencyCode.toString();
        //* Calculate price
        if (isTestPurchase) cost = 0.0d;
        //* send discountPrice for initial purchase
        else if (discountPriceValue != 0.0d) cost = discountPriceValue;

        this.appsFlyer.sendPurchase(orderId, transactionId, currencyCode, quantity, cost);
    }

    void trackSubscription(SubscriptionEvent subscriptionEvent) {
        // The event fields come entirely from SubscriptionEvent.toMap().
        this.appsFlyer.sendEvent("af_subscribe", subscriptionEvent.toMap());
    }

    void trackTotalSession() {
        // Posted to the UI thread rather than run on the caller's thread.
        MRGSThreadUtil.runOnUiThread(this.appsFlyer::trackTotalSession);
    }

    void trackTrial(TrialEvent trialEvent) {
        this.appsFlyer.sendEvent("af_start_trial", trialEvent.toMap());
    }
}
