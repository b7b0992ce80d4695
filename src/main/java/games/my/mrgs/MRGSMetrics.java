/*
 * Builds one metric as a JSON object holding an id, three values and the current Unix time in
 * seconds. It then hands the metric to TransferManager's service API.
 */
package games.my.mrgs;

import games.my.mrgs.internal.TransferManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    /**
     * Sends one numeric metric record to the server.
     */
    public static void addMetric(int code, int value1, int value2, int value3) {
        // On a JSONException the metric is logged and dropped, and nothing is thrown to the
        // caller.
        try {
            JSONObject metric = new JSONObject()
                    .put("id", code)
                    .put("value1", value1)
                    .put("value2", value2)
                    .put("value3", value3)
                    .put("time", MRGS.timeUnix());
            TransferManager.serviceApi().metrics(metric);
        } catch (JSONException e) {
            MRGSLog.error("MRGSMetrics#addMetric failed", e);
        }
    }
}
