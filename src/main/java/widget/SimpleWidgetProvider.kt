/*
 * Base app-widget receiver that sends each system widget callback to NearestWidgetLogic, using the
 * type a subclass returns. Updates, deletions and refresh clicks act on single widget ids, while
 * enable and disable act on the whole type. Unlike ConfigurableWidgetProvider, onEnabled and
 * onDisabled here do not call super, and a refresh click calls addNearestWidget instead of a
 * refresh method.
 */
package widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.widget.NearestWidgetLogic
import app.widget.WidgetType

abstract class SimpleWidgetProvider : AppWidgetProvider() {
    abstract fun getWidgetType(): WidgetType

    private fun updateWidget(context: Context, appWidgetId: Int) {
        NearestWidgetLogic.updateNearestWidget(context, appWidgetId, getWidgetType())
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            NearestWidgetLogic.removeNearestWidget(context, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
        NearestWidgetLogic.resetWidgetType(context, getWidgetType())
    }

    override fun onEnabled(context: Context) {
        NearestWidgetLogic.resumeNearestWidgetType(context, getWidgetType())
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super handles the standard widget broadcasts. The refresh action reads its id from
        // EXTRA_WIDGET_ID and falls back to INVALID_APPWIDGET_ID.
        super.onReceive(context, intent)
        if (intent != null) {
            when (intent.action) {
                "REFRESH_BUTTON_CLICKED_ACTION" -> {
                    val widgetId = intent.getIntExtra(
                        "EXTRA_WIDGET_ID",
                        AppWidgetManager.INVALID_APPWIDGET_ID
                    )
                    NearestWidgetLogic.addNearestWidget(context!!, getWidgetType(), widgetId)
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each id is updated separately, and an empty array does nothing.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetId)
        }
    }
}
