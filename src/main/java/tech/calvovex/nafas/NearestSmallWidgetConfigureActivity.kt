/*
 * Unit configuration screen. Its updateWidget hook refreshes the given widget id as a
 * NEAREST_SMALL widget through refreshNearestWidgetType.
 */
package tech.calvovex.nafas

import android.content.Context

import app.widget.WidgetType

import widget.UnitConfigActivity
import widget.refreshNearestWidgetType

class NearestSmallWidgetConfigureActivity : UnitConfigActivity() {

    override fun updateWidget(context: Context, appWidgetId: Int) {
        refreshNearestWidgetType(context, appWidgetId, WidgetType.NEAREST_SMALL)
    }

}
