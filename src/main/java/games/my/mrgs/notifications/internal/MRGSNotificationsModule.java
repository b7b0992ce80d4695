/*
 * Connects the notifications module to the SDK lifecycle. init brings up NotificationCenterImpl
 * and records the outcome in the module's diagnostic entry. Every app start and activity intent is
 * passed on to NotificationCenterImpl. A flag guards the runService call, so later starts skip it.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

/**
 * Loads the notifications module and, on the first app start, sends the push token to the MRGS
 * server.
 */
final class MRGSNotificationsModule extends MRGSLifecycleModule {

    /**
     * Per instance, not static. It is set on the first onAppStart that finds the module
     * initialized, and it is never cleared.
     */
    private volatile boolean isServiceStarted = false;

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    @Override
    public boolean init(final MRGService service, final MRGServiceParams params,
                        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> serviceParams,
                        final Map<String, JSONObject> platformParams) {
        // The call short-circuits, so initialize runs only while the module is not ready. A
        // repeated init returns true without running it again.
        boolean isInitialized = NotificationCenterImpl.isInitialized() || NotificationCenterImpl.initialize();
        // The diagnostic's enabled flag mirrors the result, whether true or false.
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class).setEnabled(isInitialized);
        return isInitialized;
    }

    @Override
    public void onAppStart(final Activity activity) {
        // Runs on every start, before the flag-guarded step, so stored tracking data goes out
        // whenever an app id is known.
        NotificationCenterImpl.onAppStart(activity);
        // If init failed, this check is repeated on each start until the module reports
        // initialized.
        if (!isServiceStarted && NotificationCenterImpl.isInitialized()) {
            isServiceStarted = true;
            NotificationHandler.runService(NotificationDiagnostic.class);
        }
    }

    @Override
    public void onActivityIntent(final Activity activity) {
        NotificationCenterImpl.onActivityIntent(activity);
    }
}
