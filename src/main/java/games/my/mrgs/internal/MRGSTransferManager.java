package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.utils.MRGSJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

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
    private static final long RETRY_DELAY_SECONDS = 30;
    private static final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "MRGSTransferManager");
        thread.setDaemon(true);
        return thread;
    });
    private static final RestClient client = new RestClient.Builder().build();
    private static boolean retryScheduled = false;

    private MRGSTransferManager() {
    }

    /**
     * A request with SENDING_PARAMS.SEND_NOW is sent at once, ahead of the buffer; the others are
     * sent in order. A request the server did not get, or answered with 5xx, is kept in the buffer
     * and sent again later; its delegates get uploadFailed without the answer, which is not final.
     */
    public static void addToSendingBuffer(@NonNull MRGSMap request) {
        MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
        if (sendingParams != null && Boolean.TRUE.equals(sendingParams.get("SEND_NOW"))) {
            sender.execute(() -> {
                if (!send(request)) {
                    keep(request);
                }
            });
            return;
        }
        keep(request);
        sender.execute(MRGSTransferManager::sendBuffer);
    }

    private static void keep(MRGSMap request) {
        synchronized (sendingBuffer) {
            sendingBuffer.add(request);
        }
    }

    private static void sendBuffer() {
        while (true) {
            MRGSMap request;
            synchronized (sendingBuffer) {
                if (sendingBuffer.isEmpty()) {
                    return;
                }
                request = sendingBuffer.get(0);
            }
            if (!send(request)) {
                synchronized (sendingBuffer) {
                    if (!retryScheduled) {
                        retryScheduled = true;
                        sender.schedule(() -> {
                            synchronized (sendingBuffer) {
                                retryScheduled = false;
                            }
                            sendBuffer();
                        }, RETRY_DELAY_SECONDS, TimeUnit.SECONDS);
                    }
                }
                return;
            }
            synchronized (sendingBuffer) {
                sendingBuffer.remove(request);
            }
        }
    }

    /**
     * Returns false when the request is to be sent again: no answer, or a 5xx one.
     */
    private static boolean send(MRGSMap request) {
        MRGSMap get = (MRGSMap) request.get("GET");
        MRGSMap post = (MRGSMap) request.get("POST");
        MRGSMap sendingParams = (MRGSMap) request.get("SENDING_PARAMS");
        String action = get == null ? null : String.valueOf(get.get("action"));
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        boolean secure = sendingParams != null && Boolean.TRUE.equals(sendingParams.get("SECURE"));
        // A custom host without SSL (a server on this machine) is called over http even for SECURE.
        String url = (secure && host.isUsingDefaultHost() ? host.getSSLAPI() : host.getAPI())
                + "?" + MRGS.formatForHTTP(get, null);
        HttpRequest.Builder builder = new HttpRequest.Builder().url(url);
        if (post != null) {
            builder.post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, MRGS.formatForHTTP(post, null)));
        }

        String error;
        MRGSMap answer = null;
        boolean keep;
        try {
            HttpResponse response = client.newCall(builder.build()).execute();
            if (response.isSuccessful()) {
                MRGSLog.vp("MRGSTransferManager " + action + " sent: " + response.body());
                if ("applicationRun".equals(action)) {
                    SelfDiagnostics.core.onApplicationRunResponseSuccess();
                }
                for (MRGSTransferManagerDelegate delegate : delegatesFor(action)) {
                    delegate.uploadFinished(response.body(), request);
                }
                return true;
            }
            error = response.code() + " " + response.message() + ": " + response.body();
            answer = response.body() == null ? null : MRGSJson.mapWithString(response.body());
            keep = response.code() >= 500;
        } catch (IOException e) {
            error = e.toString();
            keep = true;
        }

        MRGSLog.error("MRGSTransferManager " + action + " failed" + (keep ? ", kept to retry: " : ": ") + error);
        if ("applicationRun".equals(action)) {
            SelfDiagnostics.core.onApplicationRunResponseFailed(error);
        }
        for (MRGSTransferManagerDelegate delegate : delegatesFor(action)) {
            delegate.uploadFailed(keep ? null : answer, error, request);
        }
        return !keep;
    }

    private static List<MRGSTransferManagerDelegate> delegatesFor(String action) {
        synchronized (delegates) {
            List<MRGSTransferManagerDelegate> list = delegates.get(action);
            return list == null ? new ArrayList<MRGSTransferManagerDelegate>() : new ArrayList<>(list);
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
