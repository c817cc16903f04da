/*
 * Shortcuts that take the per-widget FavoriteWidgetLogic for an id from the shared instance, and
 * add a widget of a given type through it.
 */
package widget

import android.content.Context
import app.widget.FavoriteWidgetLogic
import app.widget.WidgetType

fun getWidgetController(appWidgetId: Int): FavoriteWidgetLogic {
    val controller = FavoriteWidgetLogic.getInstance()
    return controller.getLogic(appWidgetId)
}

fun addFavoriteWidget(context: Context, appWidgetId: Int, widgetType: WidgetType) {
    val controller = getWidgetController(appWidgetId)
    controller.addWidget(context, appWidgetId, widgetType)
}
