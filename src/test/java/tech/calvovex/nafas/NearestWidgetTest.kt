/*
 * Runs the nearest small widget end to end against a local air data server. Setup makes work run
 * when it is enqueued, routes broadcasts by component and gives the phone a location and a
 * network. A refresh click must show the nearest sensor. With the server stopped, a refresh must
 * still send update broadcasts to both nearest providers. Deleting and then disabling the widget
 * must clear its saved unit, cancel the unique nearest work and leave exactly the ADDED and
 * REMOVED events.
 */
package tech.calvovex.nafas

import airdata.AirDataServer
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.widget.SensorWidgetLogic
import id.co.nafas.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NearestWidgetTest {

    @Test
    fun refreshShowsNearestSensorAndRemovalForgetsWidget() {
        val app = RuntimeEnvironment.getApplication()
        // Work runs at enqueue, but fetches run on their own threads, so runQueuedWork is still
        // needed to wait for them.
        Host.startWorkManager(app, synchronous = true)
        Host.routeBroadcastsByComponent(app)
        // Android hands these to the provider named; Robolectric only to matching filters.
        fun send(action: String, id: Int = 0) =
            NearestSmallWidget().onReceive(app, Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        val server = AirDataServer().start()
        // The server stops in finally, even when a wait times out. The widget id is carried out of
        // the block for the later steps.
        val id = try {
            // commit writes synchronously, so the base URL is stored before the click starts any
            // work.
            prefs.edit().putString("flutter.airDataBaseUrl", server.baseUrl).commit()
            Host.givePhone(app, -6.2, 106.83)
            // Placing it enables the provider (ADDED) and updates it, as the home screen does.
            val id = widgets.createWidget(NearestSmallWidget::class.java, R.layout.sensor_widget_loading)
            widgets.getViewFor(id).findViewById<View>(R.id.refresh_btn).performClick()
            // A quiet work queue alone is not enough: the wait also lasts until the sensor's name
            // appears in the widget.
            Host.runQueuedWork(app) { "Menteng" in Host.texts(widgets.getViewFor(id)) }
            id
        } finally {
            server.stop()
        }
        // The expected texts follow layout order: sensor name, value, unit label, category and
        // update time.
        assertEquals(listOf("Menteng", "115", "AQI", "Unhealthy for Sensitive Groups", "14:00, Mar 07"),
            Host.texts(widgets.getViewFor(id)))

        // With the server gone, a refresh still ends in a redraw of every nearest widget.
        val sent = shadowOf(app).broadcastIntents.size
        val updates = { shadowOf(app).broadcastIntents.drop(sent)
            .filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }.map { it.component!!.className } }
        widgets.getViewFor(id).findViewById<View>(R.id.refresh_btn).performClick()
        // The wait lasts until one update broadcast has been sent for each of the two nearest
        // providers.
        Host.runQueuedWork(app) { updates().size == 2 }
        assertEquals(listOf(NearestSmallWidget::class.java.name, NearestMediumWidget::class.java.name), updates())

        // Saves a unit first, so that the removal has a stored value to forget.
        SensorWidgetLogic.getInstance().saveUnit(app, id, "PM2.5")
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, id)
        send(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        Host.runQueuedWork(app)
        assertNull(prefs.getString("nafaswidget_${id}_unit", null))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("nafasNearestWidgetWork").get()
        // distinct() collapses the states, so the check passes only when every run of the unique
        // work is cancelled.
        assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state }.distinct())
        assertEquals(listOf("NEAREST_SMALL|ADDED", "NEAREST_SMALL|REMOVED"), Host.widgetEvents(app))
    }
}
