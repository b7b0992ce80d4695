/*
 * Holds the latest remote config, requests updates through the service API, and receives the
 * server's reply as a transfer-manager delegate. uploadFinished parses the reply. setConfig then
 * stores the config in memory, writes it through RemoteConfigStorage and notifies listeners, all
 * under the instance lock. getLatestConfig falls back to the stored copy when memory is empty,
 * while getConfig and hasConfig see only the in-memory value. The mob-tracking flag set beforehand
 * is passed on each updateConfig() call.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigImpl extends MRGSRemoteConfig
        implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * volatile so that getLatestConfig's unlocked check sees a config published by setConfig on
     * another thread.
     */
    @Nullable
    private volatile MRGSConfig config = null;

    @NonNull
    private final RemoteConfigStorage storage = new RemoteConfigStorage();

    @Override
    public void addOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener) {
        if (listener != null) {
            // Duplicates are not filtered, so a listener added twice is notified twice per update.
            listeners.add(listener);
        }
    }

    @Nullable
    @Override
    public MRGSConfig getConfig() {
        return config;
    }

    @Override
    public boolean hasConfig() {
        return config != null;
    }

    @Override
    public boolean removeOnUpdateConfigListener(@Nullable OnUpdateConfigListener listener) {
        return listeners.remove(listener);
    }

    public void setMobTrackingEnabled(boolean mobTrackingEnabled) {
        this.isMobTrackingEnabled = mobTrackingEnabled;
    }

    @Override
    public void updateConfig() {
        // Only starts the request; the result arrives later through uploadFinished or
        // uploadFailed.
        TransferManager.serviceApi().config(isMobTrackingEnabled);
    }

    // region private logic

    @NonNull
    private final List<OnUpdateConfigListener> listeners = new ArrayList<>();
    private boolean isMobTrackingEnabled = false;

    RemoteConfigImpl() {}

    private void notifyUpdate() {
        if (config != null) {
            // Iterating over a copy lets a listener add or remove listeners inside its callback
            // without disturbing this loop.
            List<OnUpdateConfigListener> listenersCopy = new ArrayList<>(listeners);
            for (OnUpdateConfigListener listener : listenersCopy) {
                listener.onConfigUpdated(config);
            }
        }
    }

    private void saveConfig () {
        if (config != null) {
            storage.write(config);
        }
    }

    @Nullable
    @Override
    public MRGSConfig getLatestConfig() {
        // The lock is taken only while config is null, so concurrent callers share one storage
        // read. If storage also returns null, later calls read it again.
        if (config == null) {
            synchronized (this) {
                if (config == null) {
                    config = storage.read();
                }
                return config;
            }
        }
        return config;
    }

    private void setConfig(MRGSConfig config) {
        synchronized (this) {
            this.config = config;
            // Saving before notifying means listeners run after the new config is persisted. Both
            // steps run while holding the lock, so listener callbacks run under it too.
            saveConfig();
            notifyUpdate();
        }
    }

    // region MRGSTransferManager.MRGSTransferManagerDelegate

    @Override
    public void uploadFailed(@Nullable final MRGSMap response, @NonNull final String errorString, @NonNull final MRGSMap requestInfo) {
        // A failure is only logged; the current config and the listeners are untouched.
        MRGSLog.vp(TAG + " update config, failed: " + errorString);
    }

    @Override
    public void uploadFinished(@NonNull final String response, @NonNull final MRGSMap requestInfo) {
        final MRGSMap root = MRGSJson.mapWithString(response);
        // A reply that is not JSON or has no "action" key is dropped without even the failure log.
        if (root == null || root.valueForKey("action") == null) {
            return;
        }

        if (!root.containsKey("response")) {
            uploadFailed(null, "response is null", requestInfo);
            return;
        }

        final MRGSMap responseMap = (MRGSMap) root.get("response");
        // containsKey accepts a key mapped to null, so this check also routes that case, and an
        // empty map, to uploadFailed.
        if (responseMap == null || responseMap.isEmpty()) {
            uploadFailed(null, "response is null", requestInfo);
            return;
        }

        try {
            // The map is round-tripped to a JSONObject because MRGSConfig.from takes JSON. A
            // JSONException is reported through uploadFailed and leaves the old config in place.
            final JSONObject responseJson = new JSONObject(responseMap.asJsonString());
            final MRGSConfig config = MRGSConfig.from(responseJson);
            setConfig(config);
            MRGSLog.vp(TAG + " update config, successful: " + config.getOriginalJson());
        } catch (final JSONException e) {
            uploadFailed(null, e.getMessage(), requestInfo);
        }
    }

    // endregion MRGSTransferManager.MRGSTransferManagerDelegate
}
