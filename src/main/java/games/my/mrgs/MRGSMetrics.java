package games.my.mrgs;

public final class MRGSMetrics {

    private MRGSMetrics() {
    }

    /**
     * Queues one numeric metric record for the server.
     */
    public static void addMetric(int code, int value1, int value2, int value3) {
        throw new UnsupportedOperationException("Transport");
    }
}
