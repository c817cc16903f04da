package tech.calvovex.nafas.worker

import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.view.FlutterCallbackInformation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import tech.calvovex.nafas.MainActivity
import tech.calvovex.nafas.NEW_PROCESS_WITH_HANDLE
import tech.calvovex.nafas.NEW_PROCESS_NO_HANDLE

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [NEW_PROCESS_WITH_HANDLE])
class WidgetEventWorkerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val channel = "id.co.nafas/widget_event_background_channel"

    private fun send(type: String, event: String) {
        val input = workDataOf("EXTRA_WIDGET_TYPE" to type, "EXTRA_EVENT_WIDGET" to event)
        val worker = TestListenableWorkerBuilder<WidgetEventWorker>(app).setInputData(input).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The app's Dart side saves its dispatcher through the main screen's channel. */
    private fun saveDispatcher(): FlutterCallbackInformation {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        FlutterEngine.engines.last().dartExecutor.binaryMessenger
            .callFromDart("id.co.nafas/widget_event_channel", "NafasWidgetEvent.initialize", arrayListOf(7L))
        val dispatcher = FlutterCallbackInformation("widgetEventDispatcher", "", "package:app/main.dart")
        FlutterCallbackInformation.registry[7L] = dispatcher
        return dispatcher
    }

    @Test
    fun eventsQueuedUntilDartIsInitializedThenSent() {
        val dispatcher = saveDispatcher()
        send("FAV_SMALL", "ADDED")
        val engine = FlutterEngine.engines.last()
        assertSame(dispatcher, engine.dartExecutor.startedCallback!!.callbackInformation)
        val messenger = engine.dartExecutor.binaryMessenger
        // A second worker takes the channel before Dart is ready; both queued events still go out.
        send("NEAREST_SMALL", "ADDED")
        assertTrue(messenger.sentOn(channel).isEmpty())

        assertEquals("success", messenger.callFromDart(channel, "NafasWidgetEventService.initialized").kind)
        assertEquals(listOf("" to listOf("FAV_SMALL|ADDED", "NEAREST_SMALL|ADDED")),
            messenger.sentOn(channel).map { it.method to it.arguments })

        send("NEAREST_MEDIUM", "REMOVED")
        assertSame(engine, FlutterEngine.engines.last())
        assertEquals(listOf("NEAREST_MEDIUM|REMOVED"), messenger.sentOn(channel).last().arguments)
    }

    @Test
    @Config(instrumentedPackages = [NEW_PROCESS_NO_HANDLE])
    fun withoutHandleNothingStartsUntilOneIsSaved() {
        val earlier = FlutterEngine.engines.size
        send("FAV_SMALL", "ADDED")
        assertTrue(FlutterEngine.engines.drop(earlier).none { it.dartExecutor.startedCallback != null })
        assertTrue(ShadowLog.getLogsForTag("WidgetEventWorker").any { it.msg == "Fatal: no callback registered" })

        // The next event after the dispatcher is saved starts Dart, and the held event goes out too.
        saveDispatcher()
        send("NEAREST_SMALL", "ADDED")
        val messenger = FlutterEngine.engines.last().dartExecutor.binaryMessenger
        assertEquals("success", messenger.callFromDart(channel, "NafasWidgetEventService.initialized").kind)
        assertEquals(listOf("FAV_SMALL|ADDED", "NEAREST_SMALL|ADDED"), messenger.sentOn(channel).single().arguments)
    }
}
