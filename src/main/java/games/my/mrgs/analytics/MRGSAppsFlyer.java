package games.my.mrgs.analytics;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.deeplink.DeepLinkListener;

import java.util.Map;

/**
 * AppsFlyer controls of the analytics module, reached through MRGSAnalytics.getAppsFlyer().
 */
public abstract class MRGSAppsFlyer {

    protected static final String TAG = "MRGSAppsFlyer";

    /**
     * MRGS user ids become the AppsFlyer customer user id.
     */
    protected boolean isMRGSUserIdEnabled = true;

    protected MRGSAppsFlyer() {}

    public abstract String getAppsFlyerId();

    public abstract String getCustomerUserId();

    public abstract void onCMPConsentCollectionFinished();

    public abstract void sendEvent(String event, String paramsJson);

    public abstract void sendEvent(String event, Map<String, Object> params);

    public abstract void setConsentData(AppsFlyerConsent consent);

    public abstract void setConversionListener(MRGSAppsFlyerConversionListener listener);

    public abstract void setDeepLinkListener(DeepLinkListener listener);

    /**
     * Attribution results, each given as a JSON string.
     */
    public interface MRGSAppsFlyerConversionListener {

        void onConversionDataSuccess(String json);

        void onConversionDataFail(String error);

        void onAppOpenAttribution(String json);

        void onAttributionFailure(String error);
    }
}
