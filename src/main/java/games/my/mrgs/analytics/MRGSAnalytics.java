package games.my.mrgs.analytics;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

import java.util.Map;

/**
 * Public entry point of the analytics module. The single instance is the AnalyticsImpl that the
 * module and the billing handlers cast to.
 */
public abstract class MRGSAnalytics {

    private static volatile MRGSAnalytics instance;

    public static MRGSAnalytics getInstance() {
        if (instance == null) {
            synchronized (MRGSAnalytics.class) {
                if (instance == null) {
                    instance = new AnalyticsImpl();
                }
            }
        }
        return instance;
    }

    public abstract MRGSAppsFlyer getAppsFlyer();

    public abstract void sendEvent(String name, Map<String, Object> params);
}
