package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.utils.optional.Optional;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per sku, the developer payload of the last purchase and the user who made it.
 */
final class PayloadStorage
{
    private final Map<String, String> payloads = new HashMap<>();
    private final Map<String, String> users = new HashMap<>();

    synchronized void putPayload(String sku, String payload) {
        payloads.put(sku, payload);
        users.put(sku, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null));
    }

    synchronized Optional<String> getPayload(String sku) {
        return Optional.ofNullable(payloads.get(sku));
    }

    synchronized Optional<String> retrieveUserFromPayload(String sku) {
        return Optional.ofNullable(users.get(sku));
    }
}
