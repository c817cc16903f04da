/*
 * Polls the system every 500 ms on one background scheduler thread for processes that the
 * ActivityManager lists as not responding, and saves an error report when one runs under this
 * app's uid. start schedules checkAnrState, which fetches the ActivityManager and passes it to
 * reportAnrProcesses. That method captures the main thread's stack trace and saves it only when it
 * differs from the last one saved, so a hang that lasts across several polls is recorded once.
 * Each method checks CrashShield first and hands any throwable to it.
 */
package app.anr

import android.app.ActivityManager
import android.content.Context
import android.os.Looper

import crash.CrashShield

import instrument.ErrorReport
import instrument.InstrumentUtils

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import sdk.Sdk

object AnrDetector {

    /**
     * Each error-state entry is matched against this uid, so only processes running under this
     * app's uid are reported.
     */
    private val uid = android.os.Process.myUid()

    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * Holds the last stack trace saved and is kept across polls. It starts empty, so the first
     * reportable trace always differs from it.
     */
    private var lastReportedMessage: String = ""

    @JvmStatic
    private fun checkAnrState() {
        if (CrashShield.isCrashing(AnrDetector::class.java)) { return }
        try {
            val am = Sdk.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            reportAnrProcesses(am)
        } catch (ignored: Exception) {
        } catch (t: Throwable) {
            CrashShield.handleThrowable(t, AnrDetector::class.java)
        }
    }

    @JvmStatic
    fun reportAnrProcesses(am: ActivityManager?) {
        if (CrashShield.isCrashing(AnrDetector::class.java)) { return }
        try {
            if (am != null) {
                // processesInErrorState returns null when no process is in an error state, and the
                // ?. call then skips the loop.
                am.processesInErrorState?.forEach { p ->
                    if (p.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING &&
                        p.uid == uid) {
                        // The stack is always taken from this process's main thread, whichever
                        // error-state entry matched.
                        val tr = Looper.getMainLooper().thread
                        val description = InstrumentUtils.getStackTrace(tr)

                        if (description != lastReportedMessage &&
                            InstrumentUtils.isReportableThread(tr)) {
                            lastReportedMessage = description
                            ErrorReport.Builder.build(p.shortMsg, description).save()
                        }
                    }
                }
            }
        } catch (t: Throwable) {
            CrashShield.handleThrowable(t, AnrDetector::class.java)
        }
    }

    @JvmStatic
    fun start() {
        if (CrashShield.isCrashing(AnrDetector::class.java)) { return }
        try {
            // The initial delay of 0 runs the first check at once, then every 500 ms. Each call
            // adds another periodic task, and AnrReporter.start reaches this only once, behind its
            // started flag.
            scheduler.scheduleAtFixedRate({
                checkAnrState()
            }, 0L, 500, TimeUnit.MILLISECONDS)
        } catch (t: Throwable) {
            CrashShield.handleThrowable(t, AnrDetector::class.java)
            return
        }
    }

}
