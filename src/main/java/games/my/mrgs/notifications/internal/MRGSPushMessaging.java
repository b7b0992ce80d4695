package games.my.mrgs.notifications.internal;

import com.google.firebase.messaging.FirebaseMessaging;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Fetches the current push token from Firebase Cloud Messaging.
 */
final class MRGSPushMessaging {

    private static final MRGSPushMessaging INSTANCE = new MRGSPushMessaging();

    private MRGSPushMessaging() {}

    static MRGSPushMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * The callback gets null when the token can't be had; it may run later, on any thread.
     */
    void getToken(Consumer<PushTokenInfo> callback) {
        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    callback.accept(new PushTokenInfo("google", task.getResult()));
                } else {
                    MRGSLog.d("MRGSPushMessaging#getToken failed, cause: " + task.getException());
                    callback.accept(null);
                }
            });
        } catch (IllegalStateException e) {
            // No FirebaseApp in this process.
            MRGSLog.d("MRGSPushMessaging#getToken failed, cause: " + e);
            callback.accept(null);
        }
    }
}
