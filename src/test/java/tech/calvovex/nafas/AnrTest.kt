/*
 * Tests the ANR path. AnrDetector.reportAnrProcesses asks an ActivityManager for processes in
 * error state and saves a JSON report for this app's not-responding process.
 * AnrReporter.sendReports posts saved reports to the air-data server and deletes them.
 * ErrorStateShadow lets a test set which processes are in error, and reports reads back the saved
 * files.
 */
package tech.calvovex.nafas

import airdata.AirDataServer
import android.app.ActivityManager
import android.app.ActivityManager.ProcessErrorStateInfo
import android.content.Context
import android.content.res.Configuration
import android.os.Process
import app.anr.AnrDetector
import app.anr.AnrReporter
import instrument.InstrumentUtils
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowActivityManager

/** Robolectric's ActivityManager lists no process in an error state; this one lists [errors]. */
@Implements(ActivityManager::class)
class ErrorStateShadow : ShadowActivityManager() {
    /**
     * Null until a test assigns a list, which the shadow then returns as is.
     */
    var errors: List<ProcessErrorStateInfo>? = null

    @Implementation
    protected fun getProcessesInErrorState(): List<ProcessErrorStateInfo>? = errors
}

// A sandbox of its own (see ApplicationTest): another test's teardown can make the detector's
// poll fail there, and CrashShield then switches the detector off for that process.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ErrorStateShadow::class], instrumentedPackages = ["process.anr"])
class AnrTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun reports() = InstrumentUtils.listAnrReportFiles().map { JSONObject(it.readText()) }

    /**
     * Every entry has the same short message; condition and uid decide whether the detector takes
     * it.
     */
    private fun error(condition: Int, uid: Int) = ProcessErrorStateInfo().also {
        it.condition = condition
        it.uid = uid
        it.shortMsg = "Input dispatching timed out"
    }

    @Test
    fun notRespondingProcessOfThisAppIsSavedOncePerStack() {
        // A manager of its own, so the detector's 500 ms poll (which asks the app's) sees nothing.
        val am = app.createConfigurationContext(Configuration()).getSystemService(ActivityManager::class.java)
        val shadow = Shadow.extract<ErrorStateShadow>(am)
        // A crash of this uid and an ANR of another uid are both skipped, so no report is saved.
        shadow.errors = listOf(error(ProcessErrorStateInfo.CRASHED, Process.myUid()),
            error(ProcessErrorStateInfo.NOT_RESPONDING, Process.myUid() + 1))
        AnrDetector.reportAnrProcesses(am)
        assertEquals(0, reports().size)

        shadow.errors = listOf(error(ProcessErrorStateInfo.NOT_RESPONDING, Process.myUid()))
        // Two polls of the same ANR, a few milliseconds apart, still give one file because the
        // stack matches.
        repeat(2) { AnrDetector.reportAnrProcesses(am); Thread.sleep(5) } // same stack, later time
        val saved = reports().single()
        assertEquals("Input dispatching timed out", saved.getString("shortMsg"))
        // The saved stack includes this test's own frames.
        assertTrue(saved.getString("stackTrace").contains(AnrTest::class.java.name))
    }

    @Test
    fun newestFiveSentAndAllValidClearedOnlyOnSuccess() {
        // Seven valid reports with timestamps 1000 to 7000, plus one that lacks shortMsg.
        val dir = InstrumentUtils.getReportsDir().apply { mkdirs() }
        (1..7).forEach {
            File(dir, "anr_report_$it.json").writeText(
                JSONObject().put("timestamp", it * 1000L).put("shortMsg", "m$it").put("stackTrace", "s$it").toString())
        }
        File(dir, "anr_report_0.json").writeText("""{"timestamp":9000,"stackTrace":"no message"}""")
        fun send() {
            AnrReporter.sendReports()
            // Joins the thread named anr-report-sender, for at most 10 s, so its effects are
            // visible before asserting.
            Thread.getAllStackTraces().keys.filter { it.name == "anr-report-sender" }.forEach { it.join(10_000) }
        }
        send() // air-data server unreachable (closed port)
        // With the server unreachable nothing is deleted: all eight files remain.
        assertEquals(8, dir.list()!!.size)

        val server = AirDataServer().start()
        try {
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.airDataBaseUrl", server.baseUrl).commit()
            val am = shadowOf(app.getSystemService(ActivityManager::class.java))
            // While the app is background-restricted, all eight files are kept as well.
            am.setBackgroundRestricted(true)
            send()
            assertEquals(8, dir.list()!!.size)
            am.setBackgroundRestricted(false)
            send()
            // One request arrives, holding the five newest valid reports newest first, from 7000
            // down to 3000.
            val sent = JSONObject(server.receivedReports.single()).getJSONArray("anr_reports")
            assertEquals(listOf(7000L, 6000L, 5000L, 4000L, 3000L),
                (0 until sent.length()).map { sent.getJSONObject(it).getLong("timestamp") })
            // Every valid report is deleted, the two unsent ones too; only the one without
            // shortMsg stays.
            assertEquals(listOf("anr_report_0.json"), dir.list()!!.toList())
        } finally {
            server.stop()
        }
    }
}
