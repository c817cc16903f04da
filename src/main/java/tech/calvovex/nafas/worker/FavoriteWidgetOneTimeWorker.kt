/*
 * Refreshes one favorite widget as a WorkManager coroutine job. It reads the widget type and id
 * from the input data and fails with a reason when the id is missing. Otherwise it tries to run in
 * the foreground and asks the widget's controller to refresh sensor data, and the data callback
 * then redraws the widget through a controller fetched by the same id. The widgetType and widgetId
 * fields carry the input from doWork to onGetDataComplete, so they must be set before
 * refreshSensor is called.
 */
package tech.calvovex.nafas.worker

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import app.widget.SensorWidgetLogic
import app.widget.WidgetType

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import model.SensorModel

import widget.getWidgetController

class FavoriteWidgetOneTimeWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * Written in doWork before refreshSensor can trigger onGetDataComplete, which reads both
     * fields.
     */
    private var widgetType: WidgetType = WidgetType.UNKNOWN
    private var widgetId = 0

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // From API 34 the short-service type is passed as well; below that the two-argument form is
        // used.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(
                SensorWidgetLogic.getInstance().generateRequestCode(),
                SensorWidgetLogic.getInstance().buildForegroundNotification(context),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            )
        } else {
            ForegroundInfo(
                SensorWidgetLogic.getInstance().generateRequestCode(),
                SensorWidgetLogic.getInstance().buildForegroundNotification(context)
            )
        }
    }

    override suspend fun doWork(): ListenableWorker.Result {
        // A missing key falls back to UNKNOWN. A string that names no WidgetType constant makes
        // valueOf throw IllegalArgumentException, failing the work.
        widgetType = WidgetType.valueOf(inputData.getString("EXTRA_WIDGET_TYPE") ?: WidgetType.UNKNOWN.name)
        // A missing id defaults to INVALID_APPWIDGET_ID, so the check below rejects both a missing
        // and an explicitly invalid id.
        widgetId = inputData.getInt("EXTRA_WIDGET_ID", AppWidgetManager.INVALID_APPWIDGET_ID)
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            val outputData = Data.Builder()
                .putString("reason", "invalid app widget id")
                .build()
            return ListenableWorker.Result.failure(outputData)
        }
        return withContext(Dispatchers.IO) {
            try {
                // A failure to enter the foreground is only logged, and the refresh still runs.
                setForeground(getForegroundInfo())
            } catch (e: Exception) {
                Log.e("FavoriteWidgetOneTimeWorker", "Exception when setForeground ${e.stackTrace}")
            }
            val controller = getWidgetController(widgetId)
            // The controller is looked up by widget id. onGetDataComplete looks it up again rather
            // than keeping this reference.
            controller.refreshSensor(context, widgetId, this@FavoriteWidgetOneTimeWorker::onGetDataComplete)
            // Success is reported as soon as refreshSensor returns; it does not wait for
            // onGetDataComplete unless refreshSensor calls it first.
            ListenableWorker.Result.success()
        }
    }

    private fun onGetDataComplete(sensor: SensorModel?) {
        // The sensor argument is not read, so a null result still triggers a redraw with the
        // stored type and id.
        val controller = getWidgetController(widgetId)
        controller.refreshWidget(context, widgetType, widgetId)
    }

}
