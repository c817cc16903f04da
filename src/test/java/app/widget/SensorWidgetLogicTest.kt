/*
 * Robolectric tests that drive SensorWidgetLogic through a shadowed AppWidgetManager and check
 * what each widget shows. The draw helper places a widget whose provider matches a WidgetType and
 * optionally saves a unit for its id. It then builds a SensorModel from a pm25 text, asks
 * updateWidget to render it and reads back the inflated view. The res and name helpers turn a
 * view's drawable or background into a resource entry name, so colours and icons are compared as
 * words. The tests cover empty and offline states, click intents, values and bands chosen by unit,
 * the medium layout's extra lines, locale, AqiUtils thresholds and the refresh animation; the
 * animation test reads partial updates that PartialUpdates records into the file-level frames
 * list.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.RemoteViews
import android.widget.TextView
import app.airquality.AqiUtils
import id.co.nafas.android.R
import model.SensorModel
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import tech.calvovex.nafas.FavoriteSmallWidget
import tech.calvovex.nafas.Host
import tech.calvovex.nafas.NearestMediumWidget
import tech.calvovex.nafas.NearestSmallWidget

@RunWith(RobolectricTestRunner::class)
class SensorWidgetLogicTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Comes from getInstance, so every test here uses the same object; units saved through it are
     * keyed by widget id, as the configure screen test's preference key shows.
     */
    private val logic = SensorWidgetLogic.getInstance()
    private lateinit var widgets: ShadowAppWidgetManager
    /**
     * Id of the widget the last draw placed; tests read it afterwards to rebuild the expected
     * sensor URI and the refresh extra.
     */
    private var id = 0

    @Before
    fun setUp() {
        // Must run before any draw, so that work queued while a widget is drawn runs synchronously
        // inside the test.
        Host.startWorkManager(app, synchronous = true)
        // The shadow's createWidget and getViewFor play the home screen's part: they place a
        // widget and hand back what was last rendered for it.
        widgets = shadowOf(AppWidgetManager.getInstance(app))
    }

    /**
     * Each call places a new widget, so id changes every time. A null pm25 passes a null sensor,
     * which gives the no-data or no-internet view depending on the phone state set by
     * Host.givePhone. The uuid is "u" plus the id. Types other than NEAREST_MEDIUM and FAV_SMALL
     * fall back to the small nearest provider.
     */
    private fun draw(pm25: String?, type: WidgetType = WidgetType.NEAREST_SMALL, unit: String? = null): View {
        val provider = when (type) {
            WidgetType.NEAREST_MEDIUM -> NearestMediumWidget::class.java
            WidgetType.FAV_SMALL -> FavoriteSmallWidget::class.java
            else -> NearestSmallWidget::class.java
        }
        id = widgets.createWidget(provider, R.layout.sensor_widget_loading)
        unit?.let { logic.saveUnit(app, id, it) }
        val sensor = pm25?.let { SensorModel("u$id", "Menteng", null, it, null) }
        logic.updateWidget(app, sensor, id, type, false)
        return widgets.getViewFor(id)
    }

    /**
     * An ImageView is read through its drawable and any other view through its background;
     * createdFromResId is the resource id that drawable was loaded from.
     */
    private fun res(view: View, id: Int): Int = when (val v = view.findViewById<View>(id)) {
        is ImageView -> shadowOf(v.drawable).createdFromResId
        else -> shadowOf(v.background).createdFromResId
    }

    /**
     * Names without the prefix pass through unchanged, so both corner backgrounds (yellow,
     * ispu_blue) and icons (pin_widget_black) come out as short words.
     */
    private fun name(res: Int) = app.resources.getResourceEntryName(res).removePrefix("app_widget_radius_corner_")

    /**
     * Only exact black counts as black; any other colour is reported as white.
     */
    private fun shade(color: Int) = if (color == Color.BLACK) "black" else "white"

    @Test
    fun statesAndClickIntents() {
        // Online, a null sensor shows the no-data text and its tap opens a fixed home page; once
        // offline, the same null sensor shows the no-internet text instead.
        Host.givePhone(app, 0.0, 0.0, online = true)
        assertEquals(listOf("No data available"), Host.texts(draw(null)))
        draw(null).findViewById<View>(R.id.background).performClick()
        assertEquals("https://airwatch.example/home", shadowOf(app).nextStartedActivity.dataString)
        Host.givePhone(app, 0.0, 0.0, online = false)
        assertEquals(listOf("No internet connection"), Host.texts(draw(null)))

        // A pm25 of 41.3 with the default unit renders 115 AQI in the sensitive-groups band; the
        // trailing dash is the time text of a sensor with no till date.
        val view = draw("41.3")
        assertEquals(listOf("Menteng", "115", "AQI", "Unhealthy for Sensitive Groups", "-"), Host.texts(view))
        view.findViewById<View>(R.id.background).performClick()
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The opened page is compared with getUri of a model that holds only the same uuid.
        assertEquals(SensorModel("u$id", null, null, null, null).getUri(), open.data)
        view.findViewById<View>(R.id.refresh_btn).performClick()
        // The refresh button sends a broadcast to the same provider class, carrying the widget id
        // in EXTRA_WIDGET_ID.
        val refresh = shadowOf(app).broadcastIntents.last()
        assertEquals("REFRESH_BUTTON_CLICKED_ACTION", refresh.action)
        assertEquals(NearestSmallWidget::class.java.name, refresh.component!!.className)
        assertEquals(id, refresh.getIntExtra("EXTRA_WIDGET_ID", 0))
    }

    @Test
    fun unitPicksValueBandAndIcons() {
        // pm25 and unit -> value, unit, background, pin (a favourite widget's icon), logo and text shade
        mapOf("22.4 AQI" to "73 AQI yellow pin_widget_black nafas_logo_black black",
            "22.4 ISPU" to "59 ISPU ispu_blue pin_widget_white nafas_logo_white white",
            "63 ISPU" to "109 ISPU ispu_yellow pin_widget_black nafas_logo_black black",
            "63 AQI" to "155 AQI red pin_widget_white nafas_logo_white white",
            "12.1 PM2.5" to "13 PM2.5 yellow pin_widget_black nafas_logo_black black",
            "n/a AQI" to " AQI grey pin_widget_white nafas_logo_white white"
        ).forEach { (given, want) ->
            val (pm25, unit) = given.split(" ")
            val view = draw(pm25, WidgetType.FAV_SMALL, unit)
            val text = listOf(R.id.value, R.id.value_label, R.id.sensor_name).map { view.findViewById<TextView>(it) }
            // The assertion message is the input pair, so a failing row names itself. The actual
            // string joins value, unit label, three resource names and the sensor name's text
            // shade in the order of the expected string. For example, 22.4 gives 73 in AQI with
            // black icons, but 59 in ISPU with white icons, and n/a gives an empty value on grey.
            assertEquals(given, want, (text.take(2).map { it.text } +
                listOf(R.id.nearest_widget_color_layout, R.id.location_icon, R.id.nafas_logo).map { name(res(view, it)) } +
                shade(text[2].currentTextColor)).joinToString(" "))
        }
        // On a nearest widget the same view id holds a location icon instead of a pin; with no
        // unit saved, 22.4 gives 73, inside 51..100, so the icon is black.
        assertEquals("location_widget_black", name(res(draw("22.4"), R.id.location_icon)))
    }

    @Test
    fun mediumWidgetExtraLines() {
        // Expects the name, a dash, then the given texts in order; top and bottom are the
        // visibilities of the two category lines.
        fun check(pm25: String, unit: String, top: Int, bottom: Int, vararg texts: String) {
            val view = draw(pm25, WidgetType.NEAREST_MEDIUM, unit)
            assertEquals(listOf("Menteng", "-", *texts), Host.texts(view))
            assertEquals(listOf(top, bottom), listOf(R.id.value_top_category, R.id.value_bottom_category)
                .map { view.findViewById<View>(it).visibility })
        }
        // 115 AQI splits its category over two lines and shows only the bottom line; 250 AQI shows
        // only the top line; the ISPU 109 case shows neither.
        check("41.3", "AQI", View.GONE, View.VISIBLE, "115", "AQI", "Unhealthy", "for sensitive groups",
            "Sensitive groups should reduce outdoor activities.")
        check("200", "AQI", View.VISIBLE, View.GONE, "250", "AQI", "Very", "Unhealthy",
            "Avoid outdoor activities and wear a mask.")
        check("63", "ISPU", View.GONE, View.GONE, "109", "ISPU", "Unhealthy", "Wear a mask and limit time outdoors.")
    }

    @Test
    fun indonesianOnlyForIdId() {
        // With id-rID qualifiers both the category and the no-data text come out in Indonesian,
        // while a bare id qualifier keeps English.
        RuntimeEnvironment.setQualifiers("id-rID")
        assertEquals("Tidak Sehat bagi Kelompok Sensitif", Host.texts(draw("41.3"))[3])
        // The no-data text needs the phone online; offline, the no-internet text would show
        // instead.
        Host.givePhone(app, 0.0, 0.0, online = true)
        assertEquals(listOf("Data tidak tersedia"), Host.texts(draw(null)))
        RuntimeEnvironment.setQualifiers("id")
        assertEquals("Unhealthy for Sensitive Groups", Host.texts(draw("41.3"))[3])
    }

    @Test
    fun bandsAndIconSwitch() = with(AqiUtils) {
        assertEquals("grey green yellow yellow orange orange red red purple purple brown",
            listOf(null, 50, 51, 100, 101, 150, 151, 200, 201, 300, 301).joinToString(" ") { name(getWidgetBackgroundRes(app, it)) })
        assertEquals("grey ispu_green ispu_blue ispu_blue ispu_yellow ispu_yellow ispu_red ispu_red ispu_black",
            listOf(null, 50, 51, 100, 101, 200, 201, 300, 301).joinToString(" ") { name(getIspuWidgetBackgroundRes(app, it)) })
        for (aqi in listOf(null, 50, 51, 100, 101, 200, 201)) {
            // Moderate icons and text are black only within 51..100, unhealthy ones only within
            // 101..200; null and all other values give white. For 101, the moderate row is white
            // and the unhealthy row black.
            val m = if (aqi in 51..100) "black" else "white"
            val u = if (aqi in 101..200) "black" else "white"
            // substringAfterLast('_') keeps only the shade word; the two text colours are inserted
            // after each group of three icons.
            assertEquals("$aqi", listOf(m, m, m, m, u, u, u, u), listOf(getLocationWidgetIconForModerate(aqi),
                getPinWidgetIconForModerate(aqi), getLogoIconForModerate(aqi), getLocationWidgetIconForUnhealthy(aqi),
                getPinWidgetIconForUnhealthy(aqi), getLogoIconForUnhealthy(aqi)).map { name(it).substringAfterLast('_') }
                .let { it.take(3) + shade(getTextColorForModerate(app, aqi)) + it.drop(3) + shade(getTextColorForUnhealthy(app, aqi)) })
        }
    }

    /** Android redraws partial updates; Robolectric's AppWidgetManager drops them, so they are recorded. */
    @Implements(AppWidgetManager::class)
    class PartialUpdates : ShadowAppWidgetManager() {
        /**
         * Inflates each partial update against the application and appends the refresh button's
         * drawable id to frames, so the test sees the animation's sequence of images.
         */
        @Implementation
        protected fun partiallyUpdateAppWidget(id: Int, views: RemoteViews) {
            val view = views.apply(RuntimeEnvironment.getApplication(), null)
            frames += shadowOf(view.findViewById<ImageView>(R.id.refresh_btn).drawable).createdFromResId
        }
    }

    @Test
    @Config(shadows = [PartialUpdates::class])
    fun refreshAnimationRunsUntilStopped() {
        // Placed with the nearest_widget layout, which holds the refresh button that
        // PartialUpdates reads.
        val id = widgets.createWidget(NearestSmallWidget::class.java, R.layout.nearest_widget)
        // frames lives at file level and outlives each test, so it is emptied first.
        frames.clear()
        logic.playRefreshAnimation(app, WidgetType.NEAREST_SMALL, id)
        // Lets the animation run for 500 ms, then stops it and waits before taking a snapshot.
        Thread.sleep(500)
        logic.stopAnimation()
        Thread.sleep(200)
        val shown = frames.toList()
        // Looks up loading_0 to loading_3 by name through reflection on R.drawable; the first four
        // recorded frames must be these, in order.
        val loading = (0..3).map { R.drawable::class.java.getField("loading_$it").getInt(null) }
        assertEquals(loading, shown.take(4))
        // A further 300 ms with no new frames shows the animation stayed stopped.
        Thread.sleep(300)
        assertEquals(shown, frames.toList())
    }
}

/**
 * Synchronized because frames may be added from another thread while the test thread sleeps and
 * reads the list.
 */
private val frames: MutableList<Int> = java.util.Collections.synchronizedList(mutableListOf())
