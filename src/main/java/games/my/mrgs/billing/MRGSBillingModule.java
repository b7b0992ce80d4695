/*
 * Chooses the device store's billing at startup and, when the platform config asks for it, also
 * plugs the MyGames web billing into its process-wide facade. init resolves the Samsung params
 * first, because both the diagnostic record and BillingFactory take them. It then installs the
 * factory's result as MRGSBilling.instance, so the store billing is in place before the web
 * billing is considered.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

/**
 * Picks the store billing for the configured platform and hands the MyGames facade its
 * implementation.
 */
final class MRGSBillingModule extends MRGSLifecycleModule {

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @Override
    public boolean init(final MRGService service, final MRGServiceParams params,
                        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> serviceParams,
                        final Map<String, JSONObject> platformParams) {
        final MRGSSamsungBillingParams samsungParams = SamsungBillingHelper.resolveParams(serviceParams, platformParams);
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).setParams(samsungParams);
        MRGSBilling.instance = BillingFactory.createBilling(MRGService.getAppContext(), params, samsungParams);
        // Web billing stays off unless the MyGamesBilling platform entry exists and its enable
        // flag is true; a missing flag reads as false. The cast holds because getInstance returns
        // the one MyGamesBillingDelegate.
        final JSONObject webBilling = platformParams.get("MyGamesBilling");
        if (webBilling != null && webBilling.optBoolean("enable", false)) {
            ((MyGamesBillingDelegate) MRGSMyGamesBilling.getInstance()).setBilling(new MyGamesBillingImpl());
        }
        // init reports success in every path, including when web billing stays off.
        return true;
    }

    @Override
    public void onAppStart(final Activity activity) {
    }
}
