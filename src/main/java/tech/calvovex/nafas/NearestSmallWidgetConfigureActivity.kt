package tech.calvovex.nafas

import android.content.Context

import appwidget.WidgetType

import widget.UnitConfigActivity
import widget.updateNearestWidget

class NearestSmallWidgetConfigureActivity : UnitConfigActivity() {

    override fun updateWidget(context: Context, appWidgetId: Int) {
        updateNearestWidget(context, appWidgetId, WidgetType.NEAREST_SMALL)
    }

}
