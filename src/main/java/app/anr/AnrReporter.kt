/*
 * Starts ANR handling once per process. The first start uploads stored ANR reports if reporting is
 * enabled, then starts AnrDetector polling. sendReports loads every stored report file, keeps the
 * valid ones, sorts them with ErrorReport.compareTo and sends at most five under "anr_reports".
 * The callback clears reports only when the server answers with success true.
 */
package app.anr

import crash.CrashShield

import instrument.ErrorReport
import instrument.InstrumentUtils

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min

import org.json.JSONArray
import org.json.JSONException

import sdk.ApiResponse
import sdk.Sdk

import util.Utils

object AnrReporter {
    /**
     * getAndSet(true) returns false only for the first caller, so any later start returns before
     * sending or scheduling anything.
     */
    private val started = AtomicBoolean(false)

    @JvmStatic
    @Synchronized fun start() {
        if (CrashShield.isCrashing(AnrReporter::class.java)) { return }
        try {
            if (started.getAndSet(true)) {
                return
            }
            if (Sdk.isReportingEnabled()) {
                sendReports()
            }
            AnrDetector.start()
        } catch (t: Throwable) {
            CrashShield.handleThrowable(t, AnrReporter::class.java)
            return
        }
    }

    @JvmStatic
    fun sendReports() {
        if (CrashShield.isCrashing(AnrReporter::class.java)) { return }
        try {
            // When restricted, nothing is loaded or sent, and stored files stay untouched.
            if (Utils.isRestricted()) {
                return
            }
            val reportFiles = InstrumentUtils.listAnrReportFiles()
            val reports = ArrayList<ErrorReport>(reportFiles.size)
            reportFiles.forEach {
                reports.add(ErrorReport.Builder.load(it))
            }
            val validReports: MutableCollection<ErrorReport> =
                ArrayList()
            reports.forEach { r ->
                if (r.isValid()) {
                    validReports.add(r)
                }
            }
            val sortedReports = validReports.sortedWith(Comparator { first, second ->
                compareReports(first, second)
            })
            val topReports = JSONArray()
            // For example, 8 valid reports give reportCount 5, so indices 0 to 4 are sent.
            val reportCount = min(sortedReports.size, 5)
            for (i in 0 until reportCount) {
                topReports.put(sortedReports[i])
            }
            // The callback receives the whole sorted list, not just the first five, so a success
            // clears every valid report, including those that were not sent.
            InstrumentUtils.sendReports("anr_reports", topReports) { response ->
                onReportSent(sortedReports, response)
            }
        } catch (t: Throwable) {
            CrashShield.handleThrowable(t, AnrReporter::class.java)
            return
        }
    }

    @JvmStatic
    private fun compareReports(first: ErrorReport, second: ErrorReport): Int {
        // With the shield active, every pair compares as equal, which leaves the order
        // unspecified.
        if (CrashShield.isCrashing(AnrReporter::class.java)) { return 0 }
        try {
            return first.compareTo(second)
        } catch (t: Throwable) {
            CrashShield.handleThrowable(t, AnrReporter::class.java)
            return 0
        }
    }

    @JvmStatic
    private fun onReportSent(sentReports: List<ErrorReport>, response: ApiResponse) {
        if (CrashShield.isCrashing(AnrReporter::class.java)) { return }
        try {
            try {
                // On a request error nothing is cleared, and the files remain for the next start.
                if (response.error != null) {
                    return
                }
                val json = response.jsonObject
                // A null body leaves success null. A missing or non-boolean "success" makes
                // getBoolean throw JSONException, which the inner catch swallows, so nothing is
                // cleared.
                val success = json?.getBoolean("success")
                if (success != null && success) {
                    sentReports.forEach { it.clear()
                    }
                }
            } catch (e: JSONException) {
            }
        } catch (t: Throwable) {
            CrashShield.handleThrowable(t, AnrReporter::class.java)
            return
        }
    }

}
