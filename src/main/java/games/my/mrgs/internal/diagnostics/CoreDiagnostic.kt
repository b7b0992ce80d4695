/*
 * Records which SDK startup steps have run, and sets timeouts on the main thread that report a
 * failed test through onTestFailedListener when the closing step of a stage does not arrive in
 * time. Each start method sets its flag and posts a Runnable delayed by that test's checkTime. The
 * matching finish method sets its flag and removes that Runnable. When a timeout fires or an
 * applicationRun response fails, collectDiagnostic snapshots every flag plus the lifecycle watcher
 * dump, and the listener gets that snapshot with the test and a reason. The other setters only
 * record flags for that snapshot.
 */
package games.my.mrgs.internal.diagnostics

import android.os.Handler
import android.os.Looper

import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher

class CoreDiagnostic(val onTestFailedListener: (SelfDiagnostics.Tests, String, Map<String, Any?>) -> Unit) {

    /**
     * The Handler is bound to the main Looper, so the timeout Runnables run on the main thread,
     * and removeCallbacks cancels one only while it is still pending.
     */
    private var checkRunner = Handler(Looper.getMainLooper())

    private var isCoreInitializationCalled = false

    private var isCoreInitializationFinished = false

    private var isSubscribeOnLifecycleCalled = false

    // on_app_start
    private var isOnAppStartCalled = false

    // on_activity_resume
    private var isOnActivityResumeCalled = false

    // application_run
    private var isApplicationRunCalled = false

    // run_with_device_id
    private var isApplicationRunWithDeviceIdCalled = false

    // application_run_request
    private var isApplicationRunRequestCalled = false

    // application_run_response_success
    private var isApplicationRunResponseSuccess = false

    // application_run_response_fail
    private var isApplicationRunResponseFailed = false

    // init_provider_call
    private var isInitProviderCalled = false

    // init_provider_call_with_application
    private var isInitProviderCalledWithApp = false

    private var isInitProviderInitializedWatcher = false

    /**
     * These flags are set by the lifecycle watcher outcome callbacks below. Nothing in this class
     * resets any flag, so several of them can be true in one report.
     */
    private var hasWatcherMissedTwoEvents = false

    private var hasWatcherMissedOneEvent = false

    private var noWatcherMissedEvent = false

    private var hasWatcherMissedEventBlocked = false


    /**
     * A fresh nested map is built on each call, so a report shows the flags as they stand when the
     * test fails; the session_watcher dump is read from the ActivityLifecycleWatcher singleton at
     * that moment.
     */
    private fun collectDiagnostic(): Map<String, Any?> {
        return mutableMapOf(
            "init_provider" to mutableMapOf(
                "init_called" to isInitProviderCalled,
                "with_application" to isInitProviderCalledWithApp,
                "session_watcher_initialization_called" to isInitProviderInitializedWatcher
            ),
            "session_watcher" to mutableMapOf(
                "no_missed_event" to noWatcherMissedEvent,
                "missed_one_event" to hasWatcherMissedOneEvent,
                "missed_two_events" to hasWatcherMissedTwoEvents,
                "missed_event_blocked" to hasWatcherMissedEventBlocked,
                "dump" to ActivityLifecycleWatcher.getInstance().dump()
            ),
            "core" to mutableMapOf(
                "initialization_called" to isCoreInitializationCalled,
                "initialization_finished" to isCoreInitializationFinished,
                "session_tracking_subscribed" to isSubscribeOnLifecycleCalled,
                "on_app_start_called" to isOnAppStartCalled,
                "on_activity_resume_called" to isOnActivityResumeCalled
            ),
            "application_run" to mutableMapOf(
                "called" to isApplicationRunCalled,
                "with_device_id" to isApplicationRunWithDeviceIdCalled,
                "request_called" to isApplicationRunRequestCalled,
                "response_success" to isApplicationRunResponseSuccess,
                "response_failed" to isApplicationRunResponseFailed
            )
        )
    }

    /**
     * The Runnables are kept as fields so that the instance passed to postDelayed is the same one
     * later passed to removeCallbacks; a new lambda at the call site would not match and would
     * cancel nothing.
     */
    private val testCoreInitialization = Runnable {
        testCoreInitializationFailed()
    }

    private val testSubscribeOnLifecycle = Runnable {
        testSubscribeOnLifecycleFailed()
    }

    private val testApplicationRun = Runnable {
        testApplicationRunFailed()
    }

    /**
     * reason is null when the timeout fires and holds the server's answer when a response fails.
     * It is added under application_run_server_response only if it is non-empty, and the message
     * text is the same in both cases.
     */
    private fun testApplicationRunFailed(reason: String? = null) {
        val diagnosticData = collectDiagnostic().toMutableMap().apply {
            if (!reason.isNullOrEmpty()) {
                put("application_run_server_response", reason)
            }
        }

        onTestFailedListener(SelfDiagnostics.Tests.APPLICATION_RUN, "applicationRun was not sent", diagnosticData)
    }

    private fun testCoreInitializationFailed() {
        val diagnosticData = collectDiagnostic()
        onTestFailedListener(SelfDiagnostics.Tests.CORE_INITIALIZATION, "core initialization was not finished", diagnosticData)
    }

    private fun testSubscribeOnLifecycleFailed() {
        val diagnosticData = collectDiagnostic()
        onTestFailedListener(SelfDiagnostics.Tests.TRACKING_SESSIONS, "tracking session is broken", diagnosticData)
    }

    fun onCoreInitializationCalled() {
        isCoreInitializationCalled = true

        // Example: with a checkTime of one minute, the failure fires 60000 ms after this call
        // unless onCoreInitializationFinished removes it first. Repeated calls post the same
        // instance again, and one removeCallbacks drops all of them.
        checkRunner.postDelayed(testCoreInitialization, SelfDiagnostics.Tests.CORE_INITIALIZATION.checkTime)
    }

    fun onCoreInitializationFinished() {
        isCoreInitializationFinished = true
        checkRunner.removeCallbacks(testCoreInitialization)
    }

    fun onSubscribeOnLifecycleCalled() {
        isSubscribeOnLifecycleCalled = true
        checkRunner.postDelayed(testSubscribeOnLifecycle, SelfDiagnostics.Tests.TRACKING_SESSIONS.checkTime)
    }

    fun onAppStartCalled() {
        isOnAppStartCalled = true
        // Only on_app_start cancels the tracking-session check; onActivityResumeCalled records its
        // flag but leaves this timeout pending.
        checkRunner.removeCallbacks(testSubscribeOnLifecycle)
    }

    fun onActivityResumeCalled() {
        isOnActivityResumeCalled = true
    }

    fun onApplicationRunCalled() {
        // try to send only one
        if (!isApplicationRunCalled) {
            // Because of the guard, the three-minute check is posted at most once per instance,
            // and later calls do nothing.
            isApplicationRunCalled = true
            checkRunner.postDelayed(testApplicationRun, SelfDiagnostics.Tests.APPLICATION_RUN.checkTime)
        }
    }

    fun onApplicationRunRequestCalled() {
        if (!isApplicationRunRequestCalled) {
            isApplicationRunRequestCalled = true
            // Only the first request cancels the check. If the timeout has already fired, the flag
            // is still set but the report already sent stays.
            checkRunner.removeCallbacks(testApplicationRun)
        }
    }

    fun onApplicationRunResponseSuccess() {
        // Success only records a flag for later snapshots; it cancels no pending check.
        isApplicationRunResponseSuccess = true
    }

    /**
     * The first failed response is reported at once, with the server's answer as the reason.
     */
    fun onApplicationRunResponseFailed(reason: String?) {
        // The flag stops repeated failure reports. This path calls the listener directly on the
        // caller's thread and leaves any pending testApplicationRun in place.
        if (!isApplicationRunResponseFailed) {
            isApplicationRunResponseFailed = true
            testApplicationRunFailed(reason)
        }
    }

    fun onInitProviderCalled() {
        isInitProviderCalled = true
    }

    fun onInitProviderCalledWithApp() {
        isInitProviderCalledWithApp = true
    }

    fun onApplicationRunWithDeviceIdCalled() {
        isApplicationRunWithDeviceIdCalled = true
    }

    fun initProviderInitializedWatcher() {
        isInitProviderInitializedWatcher = true
    }

    fun missedTwoEvents() {
        hasWatcherMissedTwoEvents = true
    }

    fun missedOneEvent() {
        hasWatcherMissedOneEvent = true
    }

    fun noMissedEvent() {
        noWatcherMissedEvent = true
    }

    fun missedEventBlocked() {
        hasWatcherMissedEventBlocked = true
    }
}
