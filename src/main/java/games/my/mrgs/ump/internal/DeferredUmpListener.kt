/*
 * The UMP flow calls these event methods, and each one forwards the event to whichever listener is
 * set at that moment. Ready, consent and skip events also set sticky fields so that setListener
 * can replay them. onError sets no field, so an error that arrives before a listener is set is not
 * delivered later.
 */
package games.my.mrgs.ump.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.internal.utils.ThreadUtils
import games.my.mrgs.ump.MRGSUmp
import games.my.mrgs.ump.MRGSUmpListener

// Forwards events to the current listener on the UI thread and replays earlier ones to a listener set later.
internal class DeferredUmpListener : MRGSUmpListener {

    @Volatile
    var consentReceived = false

    @Volatile
    var ready = false

    private var listener: MRGSUmpListener? = null

    @Volatile
    var skipReason: MRGSUmp.InitializationSkipReason? = null

    override fun onConsentStatusReceived() {
        consentReceived = true
        // Reading the listener into a local keeps the posted lambda bound to this listener even if
        // setListener changes the field before the lambda runs.
        val target = listener ?: return
        ThreadUtils.runOnUiThread { target.onConsentStatusReceived() }
    }

    override fun onError(error: MRGSError) {
        val target = listener ?: return
        ThreadUtils.runOnUiThread { target.onError(error) }
    }

    override fun onInitializationSkipped(reason: MRGSUmp.InitializationSkipReason) {
        skipReason = reason
        val target = listener ?: return
        ThreadUtils.runOnUiThread { target.onInitializationSkipped(reason) }
    }

    override fun onReady() {
        ready = true
        val target = listener ?: return
        ThreadUtils.runOnUiThread { target.onReady() }
    }

    /**
     * Passing null stops forwarding but keeps the flags, so the next non-null listener still gets
     * the replays.
     */
    fun setListener(listener: MRGSUmpListener?) {
        this.listener = listener
        if (listener != null) {
            // The replay order is always ready, then consent, then skip reason, whatever order the
            // events first arrived in.
            if (ready) {
                ThreadUtils.runOnUiThread { listener.onReady() }
            }
            if (consentReceived) {
                ThreadUtils.runOnUiThread { listener.onConsentStatusReceived() }
            }
            skipReason?.let { reason ->
                ThreadUtils.runOnUiThread { listener.onInitializationSkipped(reason) }
            }
        }
    }
}
