/*
 * Sets up authentication when the service initialises. The CRM singleton wrapper always gets a new
 * CRM for the app id. The MyGames wrapper gets a MyGamesImpl only when MyGames params are found in
 * the module params or JSON configs. Later lifecycle callbacks forward to these wrappers: app
 * start restores CRM checking and notifies MyGames, and remote config updates toggle MyGames
 * localisation. The stored MyGames params also gate the integration-check hooks, which add the
 * client id to outgoing requests and pass responses to the AuthDiagnostic instance.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.crm.MRGSCRM;
import games.my.mrgs.authentication.crm.internal.CRM;
import games.my.mrgs.authentication.crm.internal.CRMWrapper;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSAuthenticationModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener, OnIntegrationInterceptor {

    private static final String KEY_MY_GAMES_CLIENT_ID = "mygames_client_id";

    /**
     * Stays null when no MyGames params were found; both integration hooks check it and do nothing
     * in that case.
     */
    private MRGSMyGamesAuthParams myGamesAuthParams;

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> jsonConfigs) {
        // The returned instance is not used here; later steps reach the same diagnostic instance
        // through the same class key.
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);

        initCrm(serviceParams.getAppId());
        // The found params may be null, in which case only CRM is set up, yet init still reports
        // success.
        initMyGames(serviceParams, AuthUtils.findMyGamesParams(moduleParams, jsonConfigs));
        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        super.onAppStart(activity);
        ((CRMWrapper) MRGSCRM.getInstance()).restoreAndRunChecking();
        ((MyGamesWrapper) MRGSMyGames.getInstance()).onAppStart();
    }

    @Override
    public String getVersion() {
        return "6.37.0";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11437);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.37.0:11437".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        ((MyGamesWrapper) MRGSMyGames.getInstance()).setLocalisationEnabled(config.shouldUseLocaleForMyGames());
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {
        if (myGamesAuthParams != null) {
            MRGSIntegrationCheck.<AuthDiagnostic>getDiagnosticInfo(AuthDiagnostic.class).onIntegrationResult(result.getOriginalResponse());
        }
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        if (myGamesAuthParams != null) {
            // The request then carries the configured client id under the key "mygames_client_id".
            request.addPostParam(KEY_MY_GAMES_CLIENT_ID, myGamesAuthParams.getClientId());
        }
    }

    private void initCrm(String appId) {
        CRMWrapper crmWrapper = (CRMWrapper) MRGSCRM.getInstance();
        crmWrapper.setBase(new CRM(appId));
    }

    private void initMyGames(MRGServiceParams params, MRGSMyGamesAuthParams myGamesAuthParams) {
        // Runs before the field is assigned, so it passes the field's current value, which is null
        // on a first init.
        MRGSIntegrationCheck.<AuthDiagnostic>getDiagnosticInfo(AuthDiagnostic.class).setParams(this.myGamesAuthParams);
        if (myGamesAuthParams != null) {
            this.myGamesAuthParams = myGamesAuthParams;
            MRGSIntegrationCheck.<AuthDiagnostic>getDiagnosticInfo(AuthDiagnostic.class).setParams(myGamesAuthParams);
            // The key comes from a stored encrypted constant and is handed to MyGamesImpl as is.
            String encodePasteboardKey = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
            MyGamesWrapper myGamesWrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
            MyGamesImpl myGamesImpl = new MyGamesImpl(params.getAppId(), encodePasteboardKey, myGamesAuthParams);
            // Copies the hide-brand flag from the wrapper into the new implementation before it
            // becomes the wrapper's base, so an earlier setting carries over.
            myGamesImpl.setHideBrandOccurrences(myGamesWrapper.shouldHideBrandOccurrences());
            myGamesWrapper.setBase(myGamesImpl);
        }
    }

}
