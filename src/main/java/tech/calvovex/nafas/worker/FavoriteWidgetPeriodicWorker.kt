/*
 * Refreshes every favorite widget of one widget type as a background job. doWork first tries to
 * run in the foreground, then reads the type name from the input data and gets the matching widget
 * ids from the favorite widget logic. It hands each id to that widget's controller, which
 * refreshes the sensor and then the widget. getForegroundInfo supplies the notification that
 * foreground run uses.
 */
package tech.calvovex.nafas.worker

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.widget.FavoriteWidgetLogic
import app.widget.SensorWidgetLogic
import app.widget.WidgetType
import widget.getWidgetController

class FavoriteWidgetPeriodicWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    private var widgetType: WidgetType = WidgetType.UNKNOWN

    override suspend fun doWork(): Result =
        withContext(Dispatchers.IO) {
            // A failed promotion is only logged, and the refresh still runs without foreground
            // status.
            try {
                setForeground(getForegroundInfo())
            } catch (e: Exception) {
                Log.e(
                    "FavoriteWidgetPeriodicWorker",
                    "Exception when setForeground ${e.stackTrace}"
                )
            }
            val typeStr = inputData.getString("EXTRA_WIDGET_TYPE")
            // A missing type falls back to UNKNOWN, while a name that matches no constant makes
            // valueOf throw.
            widgetType = typeStr?.let { WidgetType.valueOf(it) } ?: WidgetType.UNKNOWN
            val favoriteWidgetLogic = FavoriteWidgetLogic.getInstance()
            val widgetIds = favoriteWidgetLogic.getWidgetIds(context, widgetType)
            // Each widget id is refreshed by the controller responsible for it
            for (widgetId in widgetIds) {
                // The lambda calls refreshWidget with the type read above, and refreshSensor
                // decides when it runs.
                getWidgetController(widgetId).refreshSensor(context, widgetId) {
                    getWidgetController(widgetId).refreshWidget(context, widgetType, widgetId)
                }
            }
            Result.success()
        }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val sensorLogicHelper = SensorWidgetLogic.getInstance()
        // The service type argument is passed only on API 34 and above; older releases use the
        // two-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(
                sensorLogicHelper.generateRequestCode(),
                sensorLogicHelper.buildForegroundNotification(context),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            )
        } else {
            ForegroundInfo(
                sensorLogicHelper.generateRequestCode(),
                sensorLogicHelper.buildForegroundNotification(context)
            )
        }
    }

}
