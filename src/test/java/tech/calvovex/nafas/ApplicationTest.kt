package tech.calvovex.nafas

import android.app.ActivityManager
import android.app.ActivityManager.ProcessErrorStateInfo
import android.os.Process
import com.clevertap.android.sdk.ActivityLifecycleCallback
import instrument.InstrumentUtils
import io.flutter.FlutterInjector
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import sdk.Sdk

/**
 * Static state lives as long as a Robolectric sandbox, as it would for the process. An extra
 * instrumented package gives a test a sandbox of its own, as a new process: the app's first start;
 * background workers that keep one engine per process, with the dispatcher handle saved first or
 * only later.
 */
const val NEW_PROCESS_APP_START = "process.appstart"
const val NEW_PROCESS_WITH_HANDLE = "process.withhandle"
const val NEW_PROCESS_NO_HANDLE = "process.nohandle"

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ErrorStateShadow::class], instrumentedPackages = [NEW_PROCESS_APP_START])
class ApplicationTest {

    @Test
    fun startSetsUpBaseThenHooksCleverTapAndStartsAnrReporter() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is Application)
        assertSame(app, Sdk.getApplicationContext())
        assertTrue(FlutterInjector.instance().flutterLoader().initialized())

        assertTrue(ActivityLifecycleCallback.registered)

        // The device's part: Android lists this app's process as not responding. The reporter's
        // detector, polling since the start, saves it.
        Shadow.extract<ErrorStateShadow>(app.getSystemService(ActivityManager::class.java)).errors =
            listOf(ProcessErrorStateInfo().apply {
                condition = ProcessErrorStateInfo.NOT_RESPONDING
                uid = Process.myUid()
                shortMsg = "ANR"
            })
        val end = System.currentTimeMillis() + 5000
        while (InstrumentUtils.listAnrReportFiles().isEmpty() && System.currentTimeMillis() < end) Thread.sleep(100)
        assertTrue(InstrumentUtils.listAnrReportFiles().isNotEmpty())
    }
}
