package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sending buffer of requests to the SDK's server. A request is an MRGSMap with "GET" (holding
 * "action"), optional "POST" and optional local "SENDING_PARAMS"; the server's answer goes to the
 * delegates registered for its action, together with the queued request itself.
 */
public final class MRGSTransferManager {

    public interface MRGSTransferManagerDelegate {
        void uploadFinished(String response, MRGSMap requestInfo);

        void uploadFailed(@Nullable MRGSMap response, String error, MRGSMap requestInfo);
    }

    private static final List<MRGSMap> sendingBuffer = new ArrayList<>();
    private static final Map<String, List<MRGSTransferManagerDelegate>> delegates = new HashMap<>();

    private MRGSTransferManager() {
    }

    public static void addToSendingBuffer(@NonNull MRGSMap request) {
        synchronized (sendingBuffer) {
            sendingBuffer.add(request);
        }
    }

    /**
     * Several delegates may be registered for one action; each receives every answer to it.
     */
    static void registerDelegate(@NonNull String action, @NonNull MRGSTransferManagerDelegate delegate) {
        synchronized (delegates) {
            List<MRGSTransferManagerDelegate> list = delegates.get(action);
            if (list == null) {
                list = new ArrayList<>();
                delegates.put(action, list);
            }
            if (!list.contains(delegate)) {
                list.add(delegate);
            }
        }
    }
}
