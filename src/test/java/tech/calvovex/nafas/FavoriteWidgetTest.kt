/*
 * End-to-end tests of favourite widgets against a local AirDataServer. setUp points the
 * flutter.airDataBaseUrl preference at the server. place creates a small favourite widget with a
 * saved sensor uuid ending in n. Refreshes arrive either as a REFRESH_BUTTON_CLICKED_ACTION
 * broadcast or from FavoriteWidgetPeriodicWorker, and runQueuedWork with a condition keeps running
 * work until the widget shows the expected texts. The tests check the rendered texts, the cached
 * sensor JSON and the cleanup on deletion.
 */
package tech.calvovex.nafas

import airdata.AirDataServer
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.widget.FavoriteWidgetLogic
import app.widget.SensorWidgetLogic
import id.co.nafas.android.R
import kotlinx.coroutines.runBlocking
import model.FavoriteSensorItemModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.calvovex.nafas.worker.FavoriteWidgetPeriodicWorker

@RunWith(RobolectricTestRunner::class)
class FavoriteWidgetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    private val widgets by lazy { shadowOf(AppWidgetManager.getInstance(app)) }
    private val server = AirDataServer()

    @Before
    fun setUp() {
        Host.startWorkManager(app, synchronous = true)
        Host.routeBroadcastsByComponent(app)
        Host.givePhone(app, 0.0, 0.0)
        // The started server's baseUrl becomes the preference the app reads.
        prefs.edit().putString("flutter.airDataBaseUrl", server.start().baseUrl).commit()
    }

    @After
    fun tearDown() = server.stop()

    /** Places a small favourite widget and saves sensor 5b1e...0[n] for it, as its configure screen does. */
    private fun place(n: Int): Int {
        val id = widgets.createWidget(FavoriteSmallWidget::class.java, R.layout.sensor_widget_loading)
        // The final digit picks the sensor the server returns: 3 gives Dago, 6 gives Sanur, and 9
        // is one the server lacks.
        val uuid = "5b1e7c2a-3f4d-4e8a-9c61-0a2b3c4d5e0$n"
        // The name is left empty; the name shown comes from the fetched data.
        FavoriteWidgetLogic.getInstance().saveSensor(app, id, FavoriteSensorItemModel(uuid, "", null, null))
        return id
    }

    @Test
    fun refreshFetchesCachesAndRedrawsAndRemovalClears() {
        val id = place(3)
        app.sendBroadcast(Intent(app, FavoriteSmallWidget::class.java)
            .setAction("REFRESH_BUTTON_CLICKED_ACTION").putExtra("EXTRA_WIDGET_ID", id))
        Host.runQueuedWork(app) { "Dago" in Host.texts(widgets.getViewFor(id)) }
        // The fetched sensor is cached as JSON under the bare widget id key.
        assert(prefs.getString("$id", "")!!.contains("\"name\":\"Dago\""))
        // 73 AQI in the Moderate band, followed by the formatted till time.
        assertEquals(listOf("Dago", "73", "AQI", "Moderate", "13:00, Mar 07"), Host.texts(widgets.getViewFor(id)))

        // A unit is saved so that its removal on delete can be checked.
        SensorWidgetLogic.getInstance().saveUnit(app, id, "PM2.5")
        // Android hands these to the provider named; Robolectric only to matching filters.
        FavoriteSmallWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        FavoriteSmallWidget().onReceive(app, Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED))
        // Runs the work the delete and disable handling queued.
        Host.runQueuedWork(app)
        assertNull(prefs.getString("nafaswidget_${id}_unit", null))
        assertNull(prefs.getString("nafasfavoritewidget_${id}_sensor", null))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("nafasFavoriteWidgetSmallWork").get()
        // Every work item under the favourite small name ends cancelled.
        assertEquals(listOf(WorkInfo.State.CANCELLED), work.map { it.state }.distinct())
        // One added and one removed event are recorded for the widget type.
        assertEquals(listOf("FAV_SMALL|ADDED", "FAV_SMALL|REMOVED"), Host.widgetEvents(app))
    }

    @Test
    fun refreshOfSensorTheServerLacksEndsLoading() {
        val id = place(9)
        app.sendBroadcast(Intent(app, FavoriteSmallWidget::class.java)
            .setAction("REFRESH_BUTTON_CLICKED_ACTION").putExtra("EXTRA_WIDGET_ID", id))
        // Waits until any text appears; for a sensor the server lacks, loading ends with the
        // no-data text.
        Host.runQueuedWork(app) { Host.texts(widgets.getViewFor(id)).isNotEmpty() }
        assertEquals(listOf("No data available"), Host.texts(widgets.getViewFor(id)))
    }

    @Test
    fun periodicWorkerRefreshesEveryWidgetOfItsType() {
        // Two widgets with different sensors; one worker run for FAV_SMALL must redraw both.
        val ids = listOf(place(3), place(6))
        val worker = TestListenableWorkerBuilder<FavoriteWidgetPeriodicWorker>(app)
            .setInputData(workDataOf("EXTRA_WIDGET_TYPE" to "FAV_SMALL")).build()
        assertEquals(ListenableWorker.Result.success(), runBlocking { worker.doWork() })
        Host.runQueuedWork(app) { ids.all { Host.texts(widgets.getViewFor(it)).size > 1 } }
        assertEquals(listOf("Dago", "Sanur"), ids.map { Host.texts(widgets.getViewFor(it)).first() })
    }
}
