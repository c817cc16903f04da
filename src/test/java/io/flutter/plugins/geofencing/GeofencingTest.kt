/*
 * Robolectric tests of the geofencing plugin's background path. A transition intent reaches
 * GeofencingBroadcastReceiver, queued work runs, and a GeofencingWorker starts a Flutter engine
 * with the saved dispatcher callback. Events are sent on the background channel only after Dart
 * calls GeofencingService.initialized. transition builds the intent as the location service
 * delivers it, and saveDispatcher registers the dispatcher handle through MainActivity's plugin
 * channel. Each test runs in its own process-like sandbox, named by the constants in
 * ApplicationTest, so engines and saved handles do not carry over between the tests.
 */
package io.flutter.plugins.geofencing

import android.content.Intent
import android.location.Location
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.google.android.gms.location.Geofence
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
import tech.calvovex.nafas.Host
import tech.calvovex.nafas.MainActivity
import tech.calvovex.nafas.NEW_PROCESS_WITH_HANDLE
import tech.calvovex.nafas.NEW_PROCESS_NO_HANDLE

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [NEW_PROCESS_WITH_HANDLE])
class GeofencingTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Channel of the background engine; sentOn(channel) lists what the native side sent to Dart on
     * it.
     */
    private val channel = "plugins.flutter.io/geofencing_plugin_background"

    /** A transition as Play services delivers it to the geofence's PendingIntent. */
    private fun transition(type: Int): Intent {
        // The geofence is written to a Parcel and its bytes put in the geofence list extra;
        // request id home and these coordinates reappear in the sent arguments, along with the
        // handle 99.
        val parcel = Parcel.obtain()
        (Geofence.Builder().setRequestId("home").setCircularRegion(-6.2, 106.8, 100f)
            .setTransitionTypes(type).setExpirationDuration(Geofence.NEVER_EXPIRE).build() as Parcelable)
            .writeToParcel(parcel, 0)
        return Intent(app, GeofencingBroadcastReceiver::class.java)
            .putExtra(PluginPreferences.CALLBACK_HANDLE_KEY, 99L)
            .putExtra("com.google.android.location.intent.extra.transition", type)
            .putExtra("com.google.android.location.intent.extra.geofence_list", arrayListOf(parcel.marshall()))
            .putExtra("com.google.android.location.intent.extra.triggering_location",
                Location("gps").apply { latitude = -6.2; longitude = 106.8 })
    }

    private fun receive(intent: Intent) {
        // The broadcast only reaches the receiver; runQueuedWork then runs the work it queued.
        app.sendBroadcast(intent)
        Host.runQueuedWork(app)
    }

    /** The app's Dart side saves its dispatcher through the main screen's plugin channel. */
    private fun saveDispatcher(): FlutterCallbackInformation {
        // Setting up MainActivity creates an engine, and handle 5 is sent through its plugin
        // channel to initializeService.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val reply = FlutterEngine.engines.last().dartExecutor.binaryMessenger
            .callFromDart("plugins.flutter.io/geofencing_plugin", "GeofencingPlugin.initializeService", listOf(5))
        assertEquals(true, reply.value)
        val dispatcher = FlutterCallbackInformation("callbackDispatcher", "", "package:app/main.dart")
        // Registering under 5L lets a lookup of the saved handle resolve to this callback
        // information.
        FlutterCallbackInformation.registry[5L] = dispatcher
        return dispatcher
    }

    @Test
    fun transitionQueuedUntilDartIsInitializedThenSentAndErrorsDropped() {
        // Synchronous work, so each receive finishes its worker before returning.
        Host.startWorkManager(app, synchronous = true)
        val dispatcher = saveDispatcher()
        receive(transition(Geofence.GEOFENCE_TRANSITION_ENTER))
        val engine = FlutterEngine.engines.last()
        // The first event starts a new engine that runs the dispatcher callback.
        assertSame(dispatcher, engine.dartExecutor.startedCallback!!.callbackInformation)
        val messenger = engine.dartExecutor.binaryMessenger
        // A second worker takes the channel before Dart is ready; both queued events still go out.
        receive(transition(Geofence.GEOFENCE_TRANSITION_EXIT))
        // Nothing is sent until Dart reports initialized, even with two events waiting.
        assertTrue(messenger.sentOn(channel).isEmpty())

        assertEquals("success", messenger.callFromDart(channel, "GeofencingService.initialized").kind)
        // Arguments are the callback handle, the geofence ids, the triggering location and the
        // transition type, 1 for enter and 2 for exit.
        val entered = listOf(99L, listOf("home"), listOf(-6.2, 106.8), 1)
        val exited = listOf(99L, listOf("home"), listOf(-6.2, 106.8), 2)
        // Once initialized, both held events go out in arrival order with an empty method name.
        assertEquals(listOf("" to entered, "" to exited), messenger.sentOn(channel).map { it.method to it.arguments })

        // An intent carrying gms_error_code is dropped, so the count stays at two.
        receive(transition(Geofence.GEOFENCE_TRANSITION_EXIT).putExtra("gms_error_code", 1000))
        assertEquals(2, messenger.sentOn(channel).size)
        // After initialization a new event is sent straight away.
        receive(transition(Geofence.GEOFENCE_TRANSITION_ENTER))
        assertEquals(entered, messenger.sentOn(channel).last().arguments)
    }

    @Test
    @Config(instrumentedPackages = [NEW_PROCESS_NO_HANDLE])
    fun withoutHandleNothingStartsUntilOneIsSaved() {
        fun work(transition: Int) {
            // Runs the worker directly with the input the receiver would build, then drains the
            // main looper so that posted engine work completes.
            val input = workDataOf("callbackHandle" to 99L, "triggeringGeofences" to arrayOf("home"),
                "locationList" to doubleArrayOf(-6.2, 106.8), "geofenceTransition" to transition)
            runBlocking { TestListenableWorkerBuilder<GeofencingWorker>(app).setInputData(input).build().doWork() }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Engines made before this point are skipped by counting from earlier.
        val earlier = FlutterEngine.engines.size
        work(1)
        // With no saved handle, no new engine starts the callback, and the worker logs the fatal
        // message.
        assertTrue(FlutterEngine.engines.drop(earlier).none { it.dartExecutor.startedCallback != null })
        assertTrue(ShadowLog.getLogsForTag("GeofencingWorker").any { it.msg == "Fatal: no callback registered" })

        // The next event after the dispatcher is saved starts Dart, and the held event goes out too.
        saveDispatcher()
        work(2)
        val messenger = FlutterEngine.engines.last().dartExecutor.binaryMessenger
        assertEquals("success", messenger.callFromDart(channel, "GeofencingService.initialized").kind)
        // The first event was held: after initialized, transition 1 goes out before 2.
        assertEquals(listOf(1, 2), messenger.sentOn(channel).map { (it.arguments as List<*>).last() })
    }
}
