/*
 * Forwards a refresh of one widget, given by id and type, to NearestWidgetLogic.
 */
package widget

import android.content.Context
import app.widget.NearestWidgetLogic
import app.widget.WidgetType

fun refreshNearestWidgetType(context: Context, appWidgetId: Int, widgetType: WidgetType) {
    NearestWidgetLogic.refreshNearestWidget(context, appWidgetId, widgetType)
}
