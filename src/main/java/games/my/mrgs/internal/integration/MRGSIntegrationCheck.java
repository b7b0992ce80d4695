/*
 * Builds and sends the integration report. Modules register one DiagnosticInfo each through
 * getDiagnosticInfo, record problems through addProblems, and may add interceptors. check first
 * asks each interceptor to add POST fields, then serialises all diagnostics, problems and external
 * SDK versions. It registers the delegate under the action and queues the request on
 * MRGSTransferManager, and the delegate later hands the server's answer to each interceptor. The
 * diagnostics map is static, while the problems and interceptors belong to the singleton.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects what the integration report needs: one diagnostic per module and the problems found
 * while reading the settings.
 */
public final class MRGSIntegrationCheck {

    private static final String TAG = "MRGSIntegrationCheck";

    private static volatile MRGSIntegrationCheck instance;

    /**
     * Keyed by class, so each DiagnosticInfo subclass exists once. All access synchronizes on the
     * map itself.
     */
    private static final Map<Class<? extends DiagnosticInfo>, DiagnosticInfo> diagnostics = new HashMap<>();

    /**
     * Used both as the GET action parameter and as the key the delegate is registered under, which
     * ties the answer back to this check.
     */
    private static final String ACTION = "checkIntegration";

    /**
     * Guarded by synchronized(problems). getProblems hands out copies, so callers never see this
     * list change.
     */
    private final List<String> problems = new ArrayList<>();

    /**
     * Copy-on-write lets check and the delegate iterate over the interceptors while another thread
     * adds one, without taking a lock.
     */
    private final List<OnIntegrationInterceptor> interceptors = new CopyOnWriteArrayList<>();

    private final MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
        @Override
        public void uploadFinished(String response, MRGSMap requestInfo) {
            // Each interceptor receives the same result object, in the order the interceptors were
            // added.
            CheckIntegrationResult result = new CheckIntegrationResult(response);
            for (OnIntegrationInterceptor interceptor : interceptors) {
                interceptor.onIntegrationResult(result);
            }
        }

        @Override
        public void uploadFailed(@Nullable MRGSMap response, String error, MRGSMap requestInfo) {
            // A failed upload is only logged, and no interceptor is called.
            MRGSLog.error(TAG + " check failed: " + error);
        }
    };

    private MRGSIntegrationCheck() {
    }

    @NonNull
    public static MRGSIntegrationCheck getInstance() {
        if (instance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                if (instance == null) {
                    instance = new MRGSIntegrationCheck();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the one instance of cls, created through its private no-arg constructor on the
     * first call.
     */
    @NonNull
    public static <T extends DiagnosticInfo> T getDiagnosticInfo(@NonNull Class<T> cls) {
        synchronized (diagnostics) {
            DiagnosticInfo info = diagnostics.get(cls);
            if (info == null) {
                try {
                    // getDeclaredConstructor finds the private no-arg constructor, and
                    // setAccessible allows calling it from here. A subclass without such a
                    // constructor leads to an IllegalStateException.
                    Constructor<T> constructor = cls.getDeclaredConstructor();
                    constructor.setAccessible(true);
                    info = constructor.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(TAG + " couldn't create " + cls.getName(), e);
                }
                // The instance is stored while the lock is still held, so two threads asking at
                // the same time still share one instance.
                diagnostics.put(cls, info);
            }
            // Each value was created for its own class key, so the cast matches the requested
            // type.
            return cls.cast(info);
        }
    }

    public void addInterceptor(@NonNull OnIntegrationInterceptor interceptor) {
        // Adding the same interceptor again is ignored, so it is not called twice per check.
        if (!interceptors.contains(interceptor)) {
            interceptors.add(interceptor);
        }
    }

    /**
     * Sends the report (each module's diagnostic, the problems, the external SDK versions and the
     * interceptors' fields); the server's answer goes to the interceptors.
     */
    public void check() {
        CheckIntegrationRequest request = new CheckIntegrationRequest();
        // Interceptors run before the report is built, and their fields are merged into the POST
        // map after it.
        for (OnIntegrationInterceptor interceptor : interceptors) {
            interceptor.onInterceptRequest(request);
        }
        MRGSMap post = new MRGSMap();
        try {
            JSONObject modules = new JSONObject();
            synchronized (diagnostics) {
                for (DiagnosticInfo info : diagnostics.values()) {
                    // Entries are keyed by simple class name and come in HashMap order, not in
                    // registration order.
                    modules.put(info.getClass().getSimpleName(), new JSONObject()
                            .put("result", info.getIntegrationResult())
                            .put("recommendations", info.getRecommendations())
                            .put("settings", info.hasSettings() ? info.getSettingsInfo() : null));
                }
            }
            post.put("modules", modules.toString());
            synchronized (problems) {
                // Problems are sent as a JSON array of "tag: problem" strings.
                post.put("problems", new JSONArray(problems).toString());
            }
            post.put("sdkVersions", new JSONObject(ExternalSDKVersionsInfo.getInstance().getExternalSdkVersions()).toString());
        } catch (JSONException e) {
            // If any part fails to serialise, nothing is sent and no interceptor hears a result.
            MRGSLog.error(TAG + " couldn't build the report", e);
            return;
        }
        // The interceptors' fields go into the same POST map as the report.
        post.putAll(request.getPostParams());
        MRGSMap dict = new MRGSMap();
        dict.put("GET", new MRGSMap("action", ACTION));
        dict.put("POST", post);
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate(ACTION, delegate);
        MRGSTransferManager.addToSendingBuffer(dict);
    }

    @NonNull
    public List<String> getProblems() {
        synchronized (problems) {
            // A copy is returned, taken under the lock.
            return new ArrayList<>(problems);
        }
    }

    public void addProblems(@NonNull String tag, @Nullable String problem) {
        // Each problem is logged and then stored as "tag: problem". A null problem is stored as
        // the text null.
        MRGSLog.d(TAG + ": " + tag + ": " + problem);
        synchronized (problems) {
            problems.add(tag + ": " + problem);
        }
    }
}
