package tech.calvovex.nafas

import android.content.Context
import android.content.Intent
import androidx.lifecycle.Lifecycle
import com.clevertap.android.sdk.h_2
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import widget.AppLifecycleHolder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun widgetEventChannelSavesHandleLifecycleIsRecordedAndNewIntentsReachCleverTap() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).create().start()
        assertEquals(Lifecycle.State.STARTED, AppLifecycleHolder.lifecycleState)
        controller.resume()
        assertEquals(Lifecycle.State.RESUMED, AppLifecycleHolder.lifecycleState)

        val messenger = FlutterEngine.engines.last().dartExecutor.binaryMessenger
        val channel = "id.co.nafas/widget_event_channel"
        val reply = messenger.callFromDart(channel, "NafasWidgetEvent.initialize", arrayListOf(42L))
        assertEquals("success", reply.kind)
        assertEquals(true, reply.value)
        val prefs = controller.get().getSharedPreferences("nafas_widget_event_cache", Context.MODE_PRIVATE)
        assertEquals(42L, prefs.getLong("callback_dispatch_handler", 0L))
        assertEquals("notImplemented", messenger.callFromDart(channel, "other", arrayListOf(1L)).kind)

        controller.newIntent(Intent().putExtra("push_id", "n1"))
        assertEquals("n1", h_2.a0(controller.get())!!.notificationClicks.last()!!.getString("push_id"))
    }
}
