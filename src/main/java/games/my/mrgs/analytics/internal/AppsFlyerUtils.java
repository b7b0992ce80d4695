/*
 * Produces the AppsFlyer configuration, either from params the app registered directly or from the
 * "AppsFlyer" JSON block of the settings. It also provides two helpers that the billing handler
 * uses: a product-type test for subscriptions and a micro-price converter.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerUtils {

    private static final String J_APPSFLYER = "AppsFlyer";
    private static final String J_APPSFLYER_APP_KEY = "app_key";
    private static final String J_APPSFLYER_INVITE_ONE_LINK = "appInviteOneLinkID";
    private static final String J_APPSFLYER_DONOT_FORWARD_PAYMENTS = "dontForwardReportedPayments";
    private static final String J_APPSFLYER_UNIFIED_DEEP_LINKING_ENABLED = "unifiedDeepLinkingEnabled";
    private static final String J_APPSFLYER_UNINSTALL_MEASUREMENT_ENABLED = "uninstallMeasurementEnabled";
    private static final String J_APPSFLYER_FORWARD_METRICS = "forwardMetrics";
    private static final String J_APPSFLYER_USE_DEVICE_ID_AS_USER_ID = "useDeviceIdAsUserId";
    private static final String J_APPSFLYER_USER_ID_WAIT_ENABLED = "userIdWaitEnabled";
    private static final String J_DEBUG = "debug";
    private static final String J_ENABLE = "enable";
    private static final String J_WAIT_FOR_TCF = "waitForTCF";

    static private final String SUBSCRIPTION = "subs";

    private AppsFlyerUtils() {}

    /**
     * Params registered by the app win; the settings JSON is read only when no entry is keyed by
     * MRGSAppsFlyerParams.class. The result can be null, either because the JSON block is missing
     * or disabled or because the registered entry itself is null.
     */
    public static MRGSAppsFlyerParams findParams(
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modulesParams,
            Map<String, JSONObject> paramsFromSettings
    ) {
        if (modulesParams.containsKey(MRGSAppsFlyerParams.class)) {
            return (MRGSAppsFlyerParams) modulesParams.get(MRGSAppsFlyerParams.class);
        } else {
            JSONObject jsonObject = paramsFromSettings.get(J_APPSFLYER);
            return fromJson(jsonObject);
        }
    }

    @Nullable
    private static MRGSAppsFlyerParams fromJson(@Nullable JSONObject json)
            throws IllegalArgumentException {
        // The enable flag must be explicitly true; a missing flag counts as disabled and yields
        // null.
        if ((json == null) || (!json.optBoolean(J_ENABLE, false))) {
            return null;
        }

        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init(json.optString(J_APPSFLYER_APP_KEY));
        params.setAppInviteOneLink(json.optString(J_APPSFLYER_INVITE_ONE_LINK));

        params.setDebuggable(json.optBoolean(J_DEBUG, false));
        params.setForwardMetricsEnabled(json.optBoolean(J_APPSFLYER_FORWARD_METRICS, false));
        // The setting is stored inverted as "don't forward", so when the key is absent payments
        // are forwarded.
        params.setForwardPaymentsEnabled(!json.optBoolean(J_APPSFLYER_DONOT_FORWARD_PAYMENTS, false));
        params.setUseDeviceIdAsUserId(json.optBoolean(J_APPSFLYER_USE_DEVICE_ID_AS_USER_ID, false));
        params.setWaitForCustomerUserIdEnabled(json.optBoolean(J_APPSFLYER_USER_ID_WAIT_ENABLED, false));
        // Unlike the other flags, unified deep linking defaults to true when the key is absent.
        params.setUnifiedDeepLinkingEnabled(json.optBoolean(J_APPSFLYER_UNIFIED_DEEP_LINKING_ENABLED, true));
        params.setUninstallMeasurementEnabled(json.optBoolean(J_APPSFLYER_UNINSTALL_MEASUREMENT_ENABLED, false));
        // waitForTCF is read as an integer and defaults to 0.
        params.setWaitForTCF(json.optInt(J_WAIT_FOR_TCF, 0));

        return params;
    }

    static public boolean isSubscriptions(String productType) {
        // Only the exact string "subs" matches; null or any other product type returns false.
        return SUBSCRIPTION.equals(productType);
    }

    /**
     * Converts micro units to currency units, for example "2990000" becomes 2.99. Null or
     * non-numeric input is logged and returns null, and callers treat null as "no price".
     */
    public static Double priceMicrosToRevenue(String priceMicros) {
        try {
            return Double.parseDouble(priceMicros) * .000001;
        } catch (Exception error) {
            MRGSLog.error("MRGSAppsflyer, couldn't convert priceMicros to revenue: " + priceMicros, error);
            return null;
        }
    }

}
