/*
 * Robolectric tests of the widget configure activities. open places a widget of a provider on the
 * shadowed AppWidgetManager and runs an optional before step for the new id, such as saving a unit
 * or a sensor. It then launches the screen with that id in EXTRA_APPWIDGET_ID. assertAnswered
 * checks the result the screen returns, and assertScheduled checks the periodic unique work it
 * enqueues. setUp starts synchronous WorkManager and routes broadcasts by component before any
 * screen opens.
 */
package tech.calvovex.nafas

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import app.widget.FavoriteWidgetLogic
import app.widget.SensorWidgetLogic
import id.co.nafas.android.R
import model.FavoriteSensorItemModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConfigureScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Keys such as nafaswidget_<id>_unit and flutter.widgetFavoriteSensorList are read from and
     * written to this file directly.
     */
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    /**
     * Id of the widget open last placed; left unchanged when open gets no provider.
     */
    private var id = 0

    @Before
    fun setUp() {
        Host.startWorkManager(app, synchronous = true)
        Host.routeBroadcastsByComponent(app)
    }

    /** The home screen places a widget of [provider], then opens its configure [screen] (without an id if none). */
    private fun <A : Activity> open(screen: Class<A>, provider: Class<out AppWidgetProvider>?, before: () -> Unit = {}): A {
        provider?.let { id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(it, R.layout.sensor_widget_loading) }
        // Runs after the id exists and before the screen starts, so the saved state is there when
        // the screen first reads it.
        before()
        // With no provider the intent has no extra at all, which is the missing-id case.
        val intent = Intent().apply { provider?.let { putExtra(EXTRA_APPWIDGET_ID, id) } }
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    /** Closed with [code], and with the widget id when OK. */
    private fun assertAnswered(screen: Activity, code: Int) {
        assertTrue(screen.isFinishing)
        assertEquals(code, shadowOf(screen).resultCode)
        // On OK the result intent must carry the same widget id back.
        if (code == Activity.RESULT_OK) assertEquals(id, shadowOf(screen).resultIntent.getIntExtra(EXTRA_APPWIDGET_ID, 0))
    }

    /**
     * single() fails unless exactly one item exists under the name; it must also be periodic and
     * not finished.
     */
    private fun assertScheduled(name: String) = assertTrue(WorkManager.getInstance(app)
        .getWorkInfosForUniqueWork(name).get().single().let { it.periodicityInfo != null && !it.state.isFinished })

    @Test
    fun withoutWidgetIdScreensCancel() {
        // Both small configure screens, launched without an id, finish as cancelled.
        for (screen in listOf(NearestSmallWidgetConfigureActivity::class.java, FavoriteSmallWidgetConfigureActivity::class.java)) {
            assertAnswered(open(screen, null), Activity.RESULT_CANCELED)
        }
    }

    @Test
    fun unitScreenSavesUnitAndSchedulesNearestWork() {
        val screen = open(NearestMediumWidgetConfigureActivity::class.java, NearestMediumWidget::class.java) {
            // The preselected PM2.5 is position 1 of the two-item spinner.
            SensorWidgetLogic.getInstance().saveUnit(app, id, "PM2.5")
        }
        val spinner = screen.findViewById<Spinner>(R.id.unit_spinner)
        assertEquals(listOf("AQI", "PM2.5"), (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals(1, spinner.selectedItemPosition)
        screen.findViewById<View>(R.id.nearest_submit_btn).performClick()
        // Submit stores the unit under the widget's key and schedules the nearest widget work.
        assertEquals("PM2.5", prefs.getString("nafaswidget_${id}_unit", null))
        assertScheduled("nafasNearestWidgetWork")
        assertAnswered(screen, Activity.RESULT_OK)
    }

    @Test
    fun favouriteListShowsRegionsMarksSavedAndTapPicks() {
        // The second line shows only when both district and city are present, so Sanur and Gubeng
        // show only their names; the extra key x is ignored.
        prefs.edit().putString("flutter.widgetFavoriteSensorList", """[{"uuid":"a","name":"Dago","district":"Coblong","city":"Bandung"},
            {"uuid":"b","name":"Sanur","district":"Denpasar","city":null},{"uuid":"c","name":"Gubeng","district":null,"city":"Surabaya","x":1}]""").commit()
        val screen = open(FavoriteSmallWidgetConfigureActivity::class.java, FavoriteSmallWidget::class.java) {
            // Sanur is saved beforehand, so its row is the one showing the selected icon.
            FavoriteWidgetLogic.getInstance().saveSensor(app, id, FavoriteSensorItemModel("b", "Sanur", "Denpasar", null))
        }
        val list = screen.findViewById<RecyclerView>(R.id.sensor_list_view)
        val rows = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf(listOf("Dago", "Coblong, Bandung"), listOf("Sanur"), listOf("Gubeng")), rows.map { Host.texts(it) })
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.selected_icon).visibility })

        screen.findViewById<Spinner>(R.id.unit_spinner).setSelection(1)
        // The selection is handled on the main looper, so the unit is saved only after it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("PM2.5", prefs.getString("nafaswidget_${id}_unit", null))
        // Tapping a row saves that sensor, schedules the favourite work and answers OK.
        rows[0].performClick()
        assertEquals("a", FavoriteWidgetLogic.getInstance().loadSavedSensor(app, id)?.uuid)
        assertScheduled("nafasFavoriteWidgetSmallWork")
        assertAnswered(screen, Activity.RESULT_OK)
        Host.runQueuedWork(app) // the picked widget's work ends within this test
    }

    @Test
    fun noFavouritesExplainAndOpenAddPage() {
        val screen = open(FavoriteMediumWidgetConfigureActivity::class.java, FavoriteMediumWidget::class.java)
        // The description is a Spanned whose bold spans cover the two phrases checked below.
        val text = screen.findViewById<TextView>(R.id.description_text).text as Spanned
        assertEquals("You have no favourite sensors yet. Add one in the app from a sensor's page with Add to favourites.", "$text")
        assertEquals(listOf("favourite sensors", "Add to favourites"), text.getSpans(0, text.length, StyleSpan::class.java)
            .filter { it.style == Typeface.BOLD }.map { "${text.subSequence(text.getSpanStart(it), text.getSpanEnd(it))}" })
        // The add button opens the add-favourite page, and the screen still answers cancelled.
        screen.findViewById<View>(R.id.add_favorite_button).performClick()
        val page = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://app.example/addfavorite", page.dataString)
        assertAnswered(screen, Activity.RESULT_CANCELED)
    }
}
