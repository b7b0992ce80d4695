package games.my.mrgs.internal.firebase;

import java.util.Map;

/**
 * What the core asks of the Firebase module, which implements this.
 */
public interface FirebaseProvider {

    void logAdRevenue(String source, String platform, String currency, double adImpressionsRevenue, Map<String, String> properties);
}
