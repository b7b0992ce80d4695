package games.my.mrgs.ump.internal

import games.my.mrgs.ump.MRGSUmp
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
