/*
 * Receives Firebase Cloud Messaging callbacks and passes them to NotificationHandler. Each
 * incoming message is first checked for the uninstall-tracking key. If the SDK has no app context,
 * one is set, and the notification module is initialized when needed. The payload goes on for
 * display only after that start-up succeeds. A new token is wrapped as a PushTokenInfo with
 * provider "google" and passed on with NotificationDiagnostic as the diagnostic class.
 */
package games.my.mrgs.notifications.internal

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl

class MRGSFCMIntentService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        MRGSLog.d("MRGSFirebaseMessagingService#onMessageReceived")

        val data = message.data

        // Uninstall-tracking pushes are silent and must not be shown.
        if (data.containsKey("af-uinstall-tracking")) {
            MRGSLog.d(
                    "MRGSFirebaseMessagingService#onMessageReceived, 'af-uinstall-tracking' was received."
            )
            return
        }

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(applicationContext)
        }

        if (!NotificationCenterImpl.isInitialized()) {
            val isInitialized = NotificationCenterImpl.initialize()
            // initialize() can report success while isInitialized() still returns false, so both
            // are checked, and either failure drops the message.
            if (!isInitialized || !NotificationCenterImpl.isInitialized()) {
                MRGSLog.error("MRGSFirebaseMessagingService a remote push was received, but MRGSNotifications module is not ready.")
                return
            }
        }

        NotificationHandler.onRemoteMessageReceived(applicationContext, data)
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        MRGSLog.d("MRGSFirebaseMessagingService#onNewToken: $token")
        // The "google" provider string is what NotificationHandler compares against before it
        // dispatches the token to CoreDispatcher.
        val pushToken = PushTokenInfo("google", token)
        NotificationHandler.onNewToken(applicationContext, pushToken, NotificationDiagnostic::class.java)
    }
}
