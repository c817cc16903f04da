/*
 * Base app-widget receiver that sends each system widget callback to FavoriteWidgetLogic, using
 * the widget type a subclass returns. Per-widget events (update, delete, refresh click) go through
 * getWidgetController for that id. Enable and disable act on the whole type through the shared
 * FavoriteWidgetLogic instance. The refresh action arrives as a custom broadcast that carries the
 * widget id in an extra.
 */
package widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import app.widget.FavoriteWidgetLogic
import app.widget.WidgetType

abstract class ConfigurableWidgetProvider : AppWidgetProvider() {
    abstract fun getWidgetType(): WidgetType

    private fun updateWidget(context: Context, appWidgetId: Int) {
        getWidgetController(appWidgetId).refreshWidgetState(
            context,
            appWidgetId,
            getWidgetType()
        )
    }

    /**
     * Each deleted id is removed through its own controller, and super is not called here.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val controller = getWidgetController(appWidgetId)
            controller.removeWidget(context, appWidgetId)
        }
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        // The framework calls onDisabled when the last widget of this provider is removed, so the
        // whole type is dropped.
        FavoriteWidgetLogic.getInstance().removeWidgetType(context, getWidgetType())
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        // The framework calls onEnabled when the first widget of this provider is added, so the
        // type is resumed.
        FavoriteWidgetLogic.getInstance().resumeWidgetType(context, getWidgetType())
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // super runs first so the framework still routes standard widget broadcasts to onUpdate,
        // onDeleted and the others, and the custom refresh action is checked afterwards.
        super.onReceive(context, intent)
        if (intent != null) {
            when (intent.action) {
                "REFRESH_BUTTON_CLICKED_ACTION" -> {
                    // A missing extra falls back to INVALID_APPWIDGET_ID, and that id is still
                    // handed to the controller.
                    val widgetId = intent.getIntExtra(
                        "EXTRA_WIDGET_ID",
                        AppWidgetManager.INVALID_APPWIDGET_ID
                    )
                    val controller = getWidgetController(widgetId)
                    controller.setupWidget(context!!, getWidgetType(), widgetId)
                }
            }
        }
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Each id in the batch is refreshed separately, and an empty array does nothing.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetId)
        }
    }
}
