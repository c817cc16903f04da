/*
 * Drives MainActivity through create, start and resume, and checks that AppLifecycleHolder records
 * each lifecycle state. It then calls the widget event channel as Dart would: initialize must
 * store the handle in the widget event preferences, and any other method must answer
 * notImplemented. Last, a new intent carrying push extras must reach the CleverTap push listener
 * exactly once.
 */
package tech.calvovex.nafas

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.clevertap.android.sdk.CleverTapAPI
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import widget.AppLifecycleHolder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun widgetEventChannelSavesHandleLifecycleIsRecordedAndNewIntentsReachCleverTap() {
        // Test credentials, offline so that nothing is sent; the app's manifest names no account.
        CleverTapAPI.changeCredentials("TEST-000-000-0000", "test-token")
        val cleverTap = CleverTapAPI.getDefaultInstance(RuntimeEnvironment.getApplication())!!
        cleverTap.setOffline(true)
        val clicks = mutableListOf<HashMap<String, Any>>()
        cleverTap.setCTPushNotificationListener { clicks.add(it) }
        // Resume is held back so that the STARTED state can be checked before RESUMED.
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        assertEquals(Lifecycle.State.STARTED, AppLifecycleHolder.lifecycleState)
        controller.resume()
        assertEquals(Lifecycle.State.RESUMED, AppLifecycleHolder.lifecycleState)

        // Takes the most recently created engine, which is the one the activity has just set up.
        val messenger = FlutterEngine.engines.last().dartExecutor.binaryMessenger
        val channel = "id.co.nafas/widget_event_channel"
        // The handle goes in as a Long. It is read back with a default of 0, so a save that never
        // happened fails the check.
        val reply = messenger.callFromDart(channel, "NafasWidgetEvent.initialize", arrayListOf(42L))
        assertEquals("success", reply.kind)
        assertEquals(true, reply.value)
        val prefs = controller.get().getSharedPreferences("nafas_widget_event_cache", Context.MODE_PRIVATE)
        assertEquals(42L, prefs.getLong("callback_dispatch_handler", 0L))
        assertEquals("notImplemented", messenger.callFromDart(channel, "other", arrayListOf(1L)).kind)

        controller.newIntent(Intent().putExtra("wzrk_pn", "true").putExtra("wzrk_id", "n1"))
        // single() fails on zero clicks and on a duplicate delivery alike.
        assertEquals("n1", clicks.single()["wzrk_id"])
    }
}
