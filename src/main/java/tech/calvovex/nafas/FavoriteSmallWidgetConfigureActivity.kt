/*
 * Sensor-pick configuration screen. Its updateWidget hook registers the given widget id as a
 * FAV_SMALL favorite through addFavoriteWidget.
 */
package tech.calvovex.nafas

import android.content.Context

import app.widget.WidgetType

import widget.SensorPickActivity
import widget.addFavoriteWidget

class FavoriteSmallWidgetConfigureActivity : SensorPickActivity() {

    override fun updateWidget(context: Context, appWidgetId: Int) {
        addFavoriteWidget(context, appWidgetId, WidgetType.FAV_SMALL)
    }

}
