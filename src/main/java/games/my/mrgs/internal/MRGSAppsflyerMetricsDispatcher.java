/*
 * Static bridge that hands ad revenue to the analytics module's logAdRevenue by casting the
 * MRGSAnalytics singleton to AnalyticsImpl.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * Forwards ad revenue to AppsFlyer when the analytics module is present.
 */
public final class MRGSAppsflyerMetricsDispatcher {

    /**
     * The private constructor leaves only the static method in use.
     */
    private MRGSAppsflyerMetricsDispatcher() {
    }

    /**
     * The cast assumes MRGSAnalytics.getInstance returns an AnalyticsImpl; params may be null and
     * is passed through unchanged.
     */
    public static void dispatchAdRevenue(@NonNull String monetizationNetwork,
                                         @NonNull String mediationNetwork,
                                         @NonNull String currencyCode,
                                         double revenue,
                                         @Nullable Map<String, String> params) {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).logAdRevenue(
                monetizationNetwork, mediationNetwork, currencyCode, revenue, params);
    }
}
