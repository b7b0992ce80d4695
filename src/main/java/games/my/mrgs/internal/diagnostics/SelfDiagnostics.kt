/*
 * Holds the shared CoreDiagnostic and turns each failed test into a warning log and a tracker
 * event. onTestFailed turns the diagnostic map into JSON, logs it, and sends
 * mrgs_sdk_self_diagnostic with the test name, reason and JSON as custom attributes. Any exception
 * on that path is logged as an error instead of reaching the caller.
 */
package games.my.mrgs.internal.diagnostics

import games.my.mrgs.MRGSLog
import games.my.mrgs.tracker.MRGSTracker

import java.util.concurrent.TimeUnit

import org.json.JSONObject

object SelfDiagnostics {

    @JvmField
    val core = CoreDiagnostic(::onTestFailed)

    private fun onTestFailed(test: Tests, reason: String, diagnosticData: Map<String, Any?>) {
        try {
            val diagnosticDataJson = JSONObject(diagnosticData)
            MRGSLog.warning("SelfDiagnostic: test: $test, reason: $reason, data: $diagnosticDataJson")

            val attr = mutableMapOf<String, String>().apply {
                put("customString1", "mrgs_sdk_self_diagnostic")
                put("customString2", test.testName)
                put("customString3", reason)
                put("customParams", diagnosticDataJson.toString())
            }

            MRGSTracker.trackEvent("mrgs_sdk_self_diagnostic", attr)
        } catch (e: Exception) {
            MRGSLog.error("SelfDiagnostic: test: $test, reason: $reason, data: <unknown>", e)
        }
    }

    /**
     * checkTime is the delay in milliseconds passed to postDelayed: 60000 for the first two tests
     * and 180000 for APPLICATION_RUN.
     */
    enum class Tests(val testName: String, val checkTime: Long) {
        CORE_INITIALIZATION("core_initialization", TimeUnit.MINUTES.toMillis(1)),
        TRACKING_SESSIONS("tracking_sessions", TimeUnit.MINUTES.toMillis(1)),
        APPLICATION_RUN("application_run", TimeUnit.MINUTES.toMillis(3))
    }
}
