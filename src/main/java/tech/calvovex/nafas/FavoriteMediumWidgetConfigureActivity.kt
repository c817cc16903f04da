package tech.calvovex.nafas

import android.content.Context

import appwidget.WidgetType

import widget.SensorPickActivity
import widget.updateWidget

class FavoriteMediumWidgetConfigureActivity : SensorPickActivity() {

    override fun updateWidget(context: Context, appWidgetId: Int) {
        // Redraws the configured widget as FAV_MEDIUM, the same type FavoriteMediumWidget reports.
        updateWidget(context, appWidgetId, WidgetType.FAV_MEDIUM)
    }

}
