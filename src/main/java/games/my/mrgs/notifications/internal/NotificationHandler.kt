/*
 * Routes push tokens and remote payloads between the messaging services and the SDK. runService
 * fetches the current token in the background and falls back to a saved one if needed. It then
 * clears the store and registers the token. onNewToken registers a fresh token at once, or saves
 * it for runService when the SDK is not both initialized and active. Both sending paths
 * synchronize on the MRGSPushNotificationHandler class, so their sends don't interleave.
 * sendRegistrationToServer records the diagnostic step and hands a deviceToken request to the
 * transfer manager's sending buffer. onRemoteMessageReceived builds, tracks and shows remote
 * notifications, and reports any failure.
 */
package games.my.mrgs.notifications.internal

import android.content.Context
import android.util.Log
import games.my.mrgs.MRGSDevice
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.notifications.MRGSPushNotificationHandler
import org.json.JSONObject

object NotificationHandler {

    private val TAG = "[MRGSPushNotificationHandler] "

    @JvmStatic
    fun runService(clazz: Class<out NotificationDiagnosticInfo>) {
        // The fetch runs off the caller's thread. An exception thrown by getToken itself is caught
        // by the outer handler, while send failures inside the callback are caught there.
        ThreadUtils.invokeInBackground {
            try {
                MRGSLog.d("${TAG}#runService")

                MRGSPushMessaging.getInstance().getToken {
                    var token = it
                    synchronized(MRGSPushNotificationHandler::class.java) {
                        MRGSLog.d("${TAG}#runService, received push token from service: $token")

                        // Fall back to a token stored while the SDK was not active.
                        if (token == null) {
                            token = NotificationTokenStore.getPushToken()
                            MRGSLog.d("${TAG}#runService, received push token from storage: $token")
                        }
                        // The store is cleared whether or not the service returned a token. For
                        // example, if the service returns null and the store holds T, T is sent
                        // and the store ends up empty.
                        NotificationTokenStore.clearPushToken()
                        if (null != token) {
                            try {
                                // Only tokens with the google provider go to CoreDispatcher, but
                                // every non-null token is registered with the server.
                                if ("google" == token.provider) {
                                    CoreDispatcher.dispatchFirebasePushToken(token.token)
                                }
                                sendRegistrationToServer(token.token, clazz)
                            } catch (error: Throwable) {
                                MRGSLog.d("${TAG}#runService couldn't send push token to server, cause: $error")
                            }
                        } else {
                            MRGSLog.d("${TAG}#runService failed, cause: couldn't retrieve push token")
                        }
                    }
                }
            } catch (e: Throwable) {
                MRGSLog.d("$TAG#runService, failed: cause: couldn't get token from service: $e")
            }
        }
    }

    /**
     * The result of getDiagnosticInfo is cast to NotificationDiagnosticInfo, so clazz must yield
     * such an instance or a ClassCastException is thrown, which callers catch.
     */
    private fun sendRegistrationToServer(token: String, clazz: Class<out NotificationDiagnosticInfo>) {
        (MRGSIntegrationCheck.getDiagnosticInfo(clazz) as NotificationDiagnosticInfo).sendPushTokenToServer()

        val params = MRGSMap()
        // The request puts the action name in the GET parameters and puts the token, time zone,
        // test-device flag and language in the POST parameters.
        params.put("GET", MRGSMap("action", "deviceToken"))
        params.put("POST", MRGSMap().apply {
            put("deviceToken", token)
            put("timeZone", MRGSDevice.getInstance().timeZone)
            put("testDevice", DeviceUtils.isTestDevice())
            put("language", MRGSDevice.getInstance().language)
        })
        MRGSTransferManager.addToSendingBuffer(params)
        MRGSLog.d("$TAG push token has been sent to MRGS server")
    }

    fun onNewToken(context: Context, pushToken: PushTokenInfo, clazz: Class<out NotificationDiagnosticInfo>) {
        MRGSLog.d("$TAG#onNewToken: $pushToken")

        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }

        val mrgsInstance = MRGService.getInstance()
        // When this check fails, the token is saved, and runService later picks it up through its
        // storage fallback.
        if (mrgsInstance.isInitialized && mrgsInstance.isAppActive) {

            // Only a non-empty google token is dispatched here, while the server registration
            // below runs for any provider.
            if ("google" == pushToken.provider && pushToken.token.isNotEmpty()) {
                CoreDispatcher.dispatchFirebasePushToken(pushToken.token)
            }

            ThreadUtils.invokeInBackground {
                try {
                    synchronized(MRGSPushNotificationHandler::class.java) {
                        sendRegistrationToServer(pushToken.token, clazz)
                    }
                } catch (e: Exception) {
                    MRGSLog.error("$TAG couldn't send push token to server, cause: ", e)
                }
            }
        } else {
            MRGSLog.d("$TAG token has been stored: $pushToken")
            NotificationTokenStore.savePushToken(pushToken)
        }
    }

    fun onRemoteMessageReceived(context: Context, data: Map<String, String>) {
        try {
            val notification = NotificationHelper.makeRemote(context, data)
            if (null != notification) {
                // The pending event is tracked before show(), so it is recorded even if showing
                // then throws.
                NotificationTracker.trackPending(context, notification.notificationId)
                notification.show()
            }
        } catch (e: Exception) {
            MRGSLog.error("${TAG}couldn't show remote notification, cause: ", e)
            // The error report starts from a copy of the whole payload and adds type 3, the
            // message and the stack trace. Any payload key with one of those names is overwritten.
            val eventData = JSONObject(data).apply {
                put("notificationType", 3)

                put("errorMessage", e.message)
                put("stackTrace", Log.getStackTraceString(e))
            }
            NotificationTracker.trackRemoteNotificationShowError(context, eventData)
        }
    }
}
