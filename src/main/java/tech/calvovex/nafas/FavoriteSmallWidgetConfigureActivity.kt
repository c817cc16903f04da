package tech.calvovex.nafas

import android.content.Context

import appwidget.WidgetType

import widget.SensorPickActivity
import widget.updateWidget

class FavoriteSmallWidgetConfigureActivity : SensorPickActivity() {

    override fun updateWidget(context: Context, appWidgetId: Int) {
        // Redraws the configured widget as FAV_SMALL, the same type FavoriteSmallWidget reports.
        updateWidget(context, appWidgetId, WidgetType.FAV_SMALL)
    }

}
