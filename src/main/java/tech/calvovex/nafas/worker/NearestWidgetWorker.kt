/*
 * Fetches the device location and the nearest sensor for the nearest widgets. It picks an approach
 * from the location permissions, the app's lifecycle state and how the job was started. doWork
 * reads the input flags and stores fromClick for getForegroundInfo. It then runs a high-accuracy
 * fetch, runs a low-accuracy fetch that always reports back, or fails with a reason. When a
 * callback is passed, onGetDataComplete updates all nearest widgets.
 */
package tech.calvovex.nafas.worker

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.widget.NearestWidgetLogic
import app.widget.SensorWidgetLogic
import model.SensorModel
import permission.PermissionChecks
import widget.AppLifecycleHolder

class NearestWidgetWorker(
    private val context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    /**
     * doWork sets this before setForeground, so getForegroundInfo sees the click flag; until
     * doWork assigns it, it stays false.
     */
    private var fromClick = false

    override suspend fun doWork(): Result {
        val hasFine = PermissionChecks.hasLocationPermission(context)
        val hasBackground = PermissionChecks.hasBackgroundLocationPermission(context)
        val isResumed = AppLifecycleHolder.lifecycleState == Lifecycle.State.RESUMED
        // Decides whether the high-accuracy branch passes a completion callback; the low-accuracy
        // branch ignores this flag and always passes one.
        val callOnComplete = inputData.getBoolean("EXTRA_NEAREST_WORKER_CALL_ON_COMPLETE", false)
        fromClick = inputData.getBoolean("EXTRA_NEAREST_WORKER_FROM_CLICK", false)
        // Branch order matters. A clicked run with fine permission, no background permission and
        // the app not resumed matches the first branch, so the second branch only covers runs that
        // did not come from a click.
        when {
            // Location may be used now: app in front, user click, or background permission granted
            hasFine && (isResumed || fromClick || (!isResumed && hasBackground)) -> {
                return withContext(Dispatchers.IO) {
                    try {
                        setForeground(getForegroundInfo())
                    } catch (e: Exception) {
                        Log.e("NearestWidgetWorker", "Exception when setForeground $e")
                    }
                    // Success is reported once this call returns, and the outcome of the fetch
                    // never changes the result.
                    NearestWidgetLogic.fetchLocationAndNearest(
                        context = context,
                        requestHighAccuracy = true,
                        callback = if (callOnComplete) {
                            this@NearestWidgetWorker::onGetDataComplete
                        } else {
                            null
                        }
                    )
                    Result.success()
                }
            }

            // In background without background location permission
            !isResumed && hasFine && !hasBackground -> {
                return withContext(Dispatchers.IO) {
                    try {
                        setForeground(getForegroundInfo())
                    } catch (e: Exception) {
                        Log.e("NearestWidgetWorker", "Exception when setForeground $e")
                    }
                    // Lower accuracy is requested here, and the callback is always passed so the
                    // widgets get updated.
                    NearestWidgetLogic.fetchLocationAndNearest(
                        context = context,
                        requestHighAccuracy = false,
                        callback = this@NearestWidgetWorker::onGetDataComplete
                    )
                    Result.success()
                }
            }

            else -> {
                // Only reached without fine location permission, since the two branches above
                // cover every other combination.
                val errorData = Data.Builder()
                    .putString("reason", "NearestWidgetOneTimeWorker no permission")
                    .build()
                return Result.failure(errorData)
            }
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        val hasFine = PermissionChecks.hasLocationPermission(context)
        val hasBackground = PermissionChecks.hasBackgroundLocationPermission(context)
        val isResumed = AppLifecycleHolder.lifecycleState == Lifecycle.State.RESUMED
        // Mirrors the first doWork branch, so the location service type is asked for only when
        // that branch's conditions hold at call time. For example, fine granted, app not resumed,
        // no background permission and no click give the short service type.
        val useLocationType = hasFine && (fromClick || isResumed || hasBackground)
        val sensorLogicHelper = SensorWidgetLogic.getInstance()
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(
                sensorLogicHelper.generateRequestCode(),
                sensorLogicHelper.buildForegroundNotification(context),
                if (useLocationType) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
                }
            )
        } else {
            ForegroundInfo(
                sensorLogicHelper.generateRequestCode(),
                sensorLogicHelper.buildForegroundNotification(context)
            )
        }
    }

    /**
     * The sensor argument is ignored, and every call asks NearestWidgetLogic to update all
     * widgets.
     */
    private fun onGetDataComplete(sensor: SensorModel?) {
        NearestWidgetLogic.updateAllWidgets(context)
    }

}
