/*
 * Callers feed consent-method values through recordMetric, which buffers them while ready is
 * false. After ready becomes true, flush must be called to send the buffered values on the serial
 * executor. Buffered and direct sends use the same fixed arguments.
 */
package games.my.mrgs.ump.internal

import games.my.mrgs.MRGSMetrics
import games.my.mrgs.internal.utils.ThreadUtils

// Sends metrics directly once ready; until then buffers the values so they can be flushed later.
internal class MetricsBuffer {

    @Volatile
    var ready = false

    private val pendingValues = mutableListOf<Int>()

    fun drainMetrics() {
        // Holding the lock while sending makes a concurrent recordMetric wait, instead of adding a
        // value that clear() would then discard unsent.
        synchronized(pendingValues) {
            for (value in pendingValues) {
                MRGSMetrics.addMetric(-20, 1, 1, value)
            }
            pendingValues.clear()
        }
    }

    /**
     * Does nothing when the buffer is empty. Otherwise it drains asynchronously rather than on the
     * caller's thread.
     */
    fun flush() {
        if (pendingValues.isNotEmpty()) {
            ThreadUtils.getSerialExecutor().execute { drainMetrics() }
        }
    }

    fun recordMetric(consentMethods: Int) {
        if (ready) {
            MRGSMetrics.addMetric(-20, 1, 1, consentMethods)
        } else {
            synchronized(pendingValues) {
                pendingValues.add(consentMethods)
            }
        }
    }
}
