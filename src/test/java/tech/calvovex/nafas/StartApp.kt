package tech.calvovex.nafas

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import airdata.AirDataServer
import id.co.nafas.android.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, not a test: starts the app in Robolectric as a phone would, with the
 * air-data stand-in, places one widget of each provider, lets the queued work run and prints what
 * each widget shows. Run with `mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val server = AirDataServer().start()
        try {
            // The Flutter side's part: the API address setting and the user's favourites.
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putString("flutter.airDataBaseUrl", server.baseUrl)
                .putString(
                    "flutter.widgetFavoriteSensorList",
                    """[{"uuid":"5b1e7c2a-3f4d-4e8a-9c61-0a2b3c4d5e03","name":"Dago","district":"Coblong","city":"Bandung"},""" +
                        """{"uuid":"5b1e7c2a-3f4d-4e8a-9c61-0a2b3c4d5e07","name":"Medan Baru","district":"Medan Baru","city":"Medan"}]"""
                ).commit()
            // Android's startup part (WorkManager) and the phone's: location, a fix in Jakarta, network.
            Host.startWorkManager(app)
            Host.routeBroadcastsByComponent(app)
            Host.givePhone(app, -6.2, 106.83)

            Robolectric.buildActivity(MainActivity::class.java).setup()

            // The home screen's part: place each widget and run its configure screen.
            val widgets = shadowOf(AppWidgetManager.getInstance(app))
            val placed = listOf<Pair<Class<out AppWidgetProvider>, Class<out Activity>>>(
                NearestSmallWidget::class.java to NearestSmallWidgetConfigureActivity::class.java,
                NearestMediumWidget::class.java to NearestMediumWidgetConfigureActivity::class.java,
                FavoriteSmallWidget::class.java to FavoriteSmallWidgetConfigureActivity::class.java,
                FavoriteMediumWidget::class.java to FavoriteMediumWidgetConfigureActivity::class.java
            ).map { (provider, configure) ->
                val id = widgets.createWidget(provider, R.layout.sensor_widget_loading)
                val intent = Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                val screen = Robolectric.buildActivity(configure, intent).setup().get()
                val submit = screen.findViewById<Button?>(R.id.nearest_submit_btn)
                if (submit != null) {
                    submit.performClick()
                } else {
                    val list = screen.findViewById<RecyclerView>(R.id.sensor_list_view)
                    list.findViewHolderForAdapterPosition(if (id % 2 == 0) 0 else 1)!!.itemView.performClick()
                }
                provider.simpleName to id
            }

            Host.runQueuedWork(app) { placed.all { (_, id) -> Host.texts(widgets.getViewFor(id)).size > 1 } }
            for ((name, id) in placed) {
                println("$name #$id: " + Host.texts(widgets.getViewFor(id)).joinToString(" | "))
            }
        } finally {
            server.stop()
        }
    }
}
