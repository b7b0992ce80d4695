package games.my.mrgs.ump.internal

import android.app.Activity
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.bus.CoreDispatcher
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.ump.MRGSUmp
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings
import games.my.mrgs.ump.MRGSUmpListener

/**
 * Owns the one listener and the one metrics buffer of the consent flow, which reports through
 * [onReady] and [onConsentStatusReceived].
 */
class MRGSUmpImpl : MRGSUmp() {

    private val deferredListener = DeferredUmpListener()

    private val metricsBuffer = MetricsBuffer()

    override fun setListener(listener: MRGSUmpListener?) {
        deferredListener.setListener(listener)
    }

    /**
     * Ready once the platform answered the update; consent is known once its form (shown only when
     * required) is dismissed. Not required means a country without TCF consent.
     */
    override fun initialize(activity: Activity, debugSettings: MRGSUmpConsentDebugSettings?) {
        if (!MRGService.getInstance().isInitialized) {
            MRGSLog.error("MRGSUmp#initialize skipped, cause: MRGService is not started")
            deferredListener.onInitializationSkipped(InitializationSkipReason.SDK_NOT_INITIALIZED)
            return
        }
        val parameters = ConsentRequestParameters.Builder()
            .setConsentDebugSettings((debugSettings as? ConsentDebugSettingsWrapper)?.settings)
            .build()
        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)
        consentInformation.requestConsentInfoUpdate(activity, parameters, {
            onReady()
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { formError ->
                if (formError != null) {
                    onPlatformError(formError)
                } else {
                    val status = consentInformation.consentStatus
                    onConsentStatusReceived(status)
                    CoreDispatcher.dispatchConsentStatus(
                        if (status == ConsentInformation.ConsentStatus.NOT_REQUIRED) ConsentStatus.NOT_TCF_COUNTRY
                        else ConsentStatus.FINISHED
                    )
                }
            }
        }, ::onPlatformError)
    }

    private fun onPlatformError(formError: FormError) {
        MRGSLog.error("MRGSUmp error: ${formError.errorCode} ${formError.message}")
        deferredListener.onError(MRGSError(formError.errorCode, formError.message))
    }

    /**
     * Consent methods recorded before this are sent now, later ones at once.
     */
    fun onReady() {
        metricsBuffer.ready = true
        metricsBuffer.flush()
        deferredListener.onReady()
    }

    fun onConsentStatusReceived(consentMethods: Int) {
        metricsBuffer.recordMetric(consentMethods)
        deferredListener.onConsentStatusReceived()
    }
}
