/*
 * Brings the analytics module up inside the service lifecycle. init reads the AppsFlyer params,
 * records them and the outcome in the analytics diagnostic, and initializes the shared
 * AnalyticsImpl singleton. Only when that succeeds does it register the process-wide
 * BillingCheckHandler for BankCheckReceipt responses and keep the instance. onAppStart then starts
 * analytics on the activity and tracks the total session, but only if init succeeded, because the
 * field stays null otherwise.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the analytics module: reads the AppsFlyer settings, initializes AppsFlyer, and listens for
 * BankCheckReceipt responses to report purchases.
 */
final class MRGSAnalyticsModule extends MRGSLifecycleModule {

    private static final String TAG = "MRGSAnalyticsModule";
    /** One per process, so a second start does not report each purchase twice. */
    private static final BillingCheckHandler billingCheckHandler = new BillingCheckHandler();

    /**
     * Stays null until init succeeds; onAppStart treats null as a module that must not run.
     */
    private AnalyticsImpl analytics;

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public boolean init(final MRGService service, final MRGServiceParams params,
                        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> serviceParams,
                        final Map<String, JSONObject> platformParams) {
        // Fetched first, so the params and the enabled state are recorded even when init fails.
        AnalyticsDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);

        MRGSAppsFlyerParams appsFlyerParams;
        // A malformed AppsFlyer section is logged and turned into null params instead of aborting;
        // the impl then decides with null params, and the diagnostic records null.
        try {
            appsFlyerParams = AppsFlyerUtils.findParams(serviceParams, platformParams);
        } catch (IllegalArgumentException e) {
            MRGSLog.error(TAG + " couldn't read AppsFlyer params, cause: " + e);
            appsFlyerParams = null;
        }
        diagnostic.setParams(appsFlyerParams);

        // The cast needs getInstance to keep creating an AnalyticsImpl.
        AnalyticsImpl impl = (AnalyticsImpl) MRGSAnalytics.getInstance();
        boolean isInitialized = impl.init(MRGService.getAppContext(), params, appsFlyerParams);
        diagnostic.setEnabled(isInitialized);
        if (!isInitialized) {
            return false;
        }

        // The cast needs getAppsFlyer on AnalyticsImpl to return an AppsFlyerImpl.
        if (((AppsFlyerImpl) impl.getAppsFlyer()).isForwardMetricsEnabled()) {
            diagnostic.forwardMetricsEnabled();
        }
        ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", billingCheckHandler);
        // Set last, after the handler is registered, so onAppStart runs only on a module that is
        // fully set up.
        analytics = impl;
        return true;
    }

    @Override
    public void onAppStart(final Activity activity) {
        // Reads the field once, so the null check and both calls use the same reference.
        AnalyticsImpl analytics = this.analytics;
        if (analytics != null) {
            analytics.start(activity);
            analytics.trackTotalSession();
        }
    }
}
