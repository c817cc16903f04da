package app.widget

import android.content.Context
import android.location.Location
import androidx.work.Data
import androidx.work.PeriodicWorkRequestBuilder
import app.airquality.HttpRequester
import app.airquality.PreferenceStore
import app.location.LocationProvider
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import model.SensorModel
import org.json.JSONObject
import tech.calvovex.nafas.worker.NearestWidgetWorker
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Logic for the nearest-sensor widget.
 * Keeps a [SensorWidgetLogic] helper per widget instance and
 * manages location fetching and nearest-sensor API requests.
 */
object NearestWidgetLogic {
    private var logicByWidgetId: MutableMap<Int, SensorWidgetLogic> = mutableMapOf()
    private var onLocationResult: ((SensorModel?) -> Unit)? = null
    private var cachedSensor: SensorModel? = null

    // Get the device location (a fresh one when requestHighAccuracy is set)
    // and look up the nearest sensor for it.
    suspend fun fetchLocationAndNearest(
        context: Context,
        requestHighAccuracy: Boolean,
        callback: ((SensorModel?) -> Unit)?
    ) {
        // A null callback keeps the one already registered, and one slot serves all callers.
        callback?.let { onLocationResult = it }

        var location = LocationProvider.getLastLocation(context)
        // With high accuracy the current fix replaces the last one even when it is null, and a
        // null location ends in the cached callback.
        if (requestHighAccuracy) {
            location = LocationProvider.getCurrentLocation(context)
        }

        location?.let {
            if (requestHighAccuracy) {
                // Only fresh fixes are saved as the last known location.
                PreferenceStore.setLastKnownLocation(context, it)
            }
            if (SensorWidgetLogic.getInstance().isNetworkAvailable(context)) {
                fetchNearestSensors(context, it)
            } else {
                notifyNearestCallback(context)
            }
        } ?: notifyNearestCallback(context)
    }

    // Lifecycle
    // -- Public entry points --

    // Enqueue the periodic and the one-time nearest workers.
    fun refreshNearestWidget(context: Context, widgetId: Int, widgetType: WidgetType) {
        enqueuePeriodicNearest(context)
        enqueueNearestWorker(context)
    }

    // Forget a single widget instance: release its helper and its unit setting
    fun removeNearestWidget(context: Context, widgetId: Int) {
        logicByWidgetId.remove(widgetId)
        PreferenceStore.remove(context, "nafaswidget_${widgetId}_unit")
    }

    // Tear down a widget type: cancel periodic work, stop all animations
    fun resetWidgetType(context: Context, widgetType: WidgetType) {
        cancelNearestWork(context)
        releaseHelpers()
        SensorWidgetLogic.getInstance().onWidgetRemoved(context, widgetType)
    }

    // Register a widget type with the shared logic again
    fun resumeNearestWidgetType(context: Context, widgetType: WidgetType) {
        SensorWidgetLogic.getInstance().onWidgetAdded(context, widgetType)
    }

    // First-time setup: show loading animation, enqueue a one-time worker
    fun addNearestWidget(context: Context, widgetType: WidgetType, widgetId: Int) {
        getWidgetHelper(widgetId).playRefreshAnimation(context, widgetType, widgetId)
        enqueueNearestWorker(context, true)
        getWidgetHelper(widgetId).onWidgetEnabled(context, widgetType)
    }

    // Schedule logic
    fun updateNearestWidget(context: Context, widgetId: Int, widgetType: WidgetType) {
        if (shouldEnqueuePeriodicWork(context)) {
            enqueuePeriodicNearest(context)
        }
        getWidgetHelper(widgetId).onWidgetDisabled(context, widgetType)
        updateWidgetFromCache(context, widgetId, widgetType)
    }

    fun updateAllWidgets(context: Context) {
        // Both sizes are redrawn because they read the same stored nearest sensor.
        SensorWidgetLogic.getInstance().triggerAppUpdate(context, WidgetType.NEAREST_SMALL)
        SensorWidgetLogic.getInstance().triggerAppUpdate(context, WidgetType.NEAREST_MEDIUM)
    }

    private fun loadSensorForWidget(context: Context, widgetId: Int? = null): SensorModel? {
        return PreferenceStore.getLastSavedSensor(context, widgetId)
    }

    private fun fetchNearestSensors(context: Context, location: Location) {
        // A limit of 1 asks for the single nearest sensor.
        val parameters: Map<String, Any> = mapOf(
            "longitude" to location.longitude,
            "latitude" to location.latitude,
            "limit" to 1
        )
        // Network work runs on a new thread, and the callback fires there.
        Thread { requestNearest(parameters, context) }.start()
    }

    private fun requestNearest(parameters: Map<String, Any>, context: Context) {
        val urlString = "${PreferenceStore.getAirDataBaseUrl(context)}/api/v1/location/nearest"
        val response = HttpRequester.fetch(urlString, parameters)
        val jsonString = response?.response
        jsonString?.let {
            try {
                val bodyString = JSONObject(it).getString("body")
                val serializer = Json { ignoreUnknownKeys = true }
                cachedSensor = serializer.decodeFromString<SensorModel>(bodyString)
                // Saved without a widget id, so every nearest widget reads this one shared entry.
                PreferenceStore.setLastSavedSensor(context, cachedSensor!!)
                // The fetch time is recorded only after a successful parse.
                saveLastUpdateTime(context)
            } catch (e: Exception) {
                println("error when parsing $e")
            }
            // Reached after a parse failure too, so the caller still gets the earlier or the
            // stored sensor.
            notifyNearestCallback(context)
        } ?: notifyNearestCallback(context)
    }

    // Fire the deferred callback with the fetched sensor (or the cached one),
    // then clear the callback so it fires only once.
    private fun notifyNearestCallback(context: Context) {
        // cachedSensor keeps the last parsed result across calls. The callback gets null only when
        // both it and the stored sensor are missing.
        onLocationResult?.invoke(cachedSensor ?: loadSensorForWidget(context))
        onLocationResult = null
    }

    private fun saveLastUpdateTime(context: Context) {
        PreferenceStore.setLastFetch(context, Date())
    }

    // Enqueue a one-time worker to fetch location and find nearest sensor.
    private fun enqueueNearestWorker(context: Context, fromClick: Boolean = false) {
        val data = Data.Builder().apply {
            putBoolean("EXTRA_NEAREST_WORKER_CALL_ON_COMPLETE", true)
            // fromClick is true only when called from addNearestWidget.
            putBoolean("EXTRA_NEAREST_WORKER_FROM_CLICK", fromClick)
        }.build()
        SensorWidgetLogic.getInstance().enqueueWorker(context, NearestWidgetWorker::class.java, data)
    }

    // Enqueue a periodic worker to refresh nearest sensor data every 15 minutes
    private fun enqueuePeriodicNearest(context: Context) {
        // Runs every 15 minutes with a 13-minute flex window, so each run starts between minute 2
        // and minute 15. Both sizes use one name, so cancelling for one type cancels it for the
        // other as well.
        val periodicWork = PeriodicWorkRequestBuilder<NearestWidgetWorker>(
            15L,
            TimeUnit.MINUTES,
            13L,
            TimeUnit.MINUTES
        ).build()
        SensorWidgetLogic.getInstance().enqueuePeriodicWork(
            context,
            "nafasNearestWidgetWork",
            periodicWork
        )
    }

    // Cancel the periodic worker for the shared nearest widget work.
    private fun cancelNearestWork(context: Context) {
        SensorWidgetLogic.getInstance().cancelWork(context, "nafasNearestWidgetWork")
    }

    // Whether the periodic nearest worker was cancelled.
    private fun isNearestWorkCancelled(context: Context): Boolean {
        // True when the periodic work is cancelled, which is when shouldEnqueuePeriodicWork enqueues
        // it again.
        return SensorWidgetLogic.getInstance().isWorkCancelled(context, "nafasNearestWidgetWork")
    }

    // Push the given sensor to the widget's RemoteViews.
    fun dispatchNearestUpdateFor(
        context: Context,
        sensor: SensorModel?,
        widgetId: Int,
        widgetType: WidgetType,
        animationEnable: Boolean = false
    ) {
        getWidgetHelper(widgetId).updateWidget(context, sensor, widgetId, widgetType, animationEnable)
    }

    // Helpers
    // Push cached data to the widget's RemoteViews,
    // looked up from the cache in PreferenceStore
    private fun updateWidgetFromCache(
        context: Context,
        widgetId: Int,
        widgetType: WidgetType
    ) {
        // Reads the shared cache rather than a per-widget one.
        val cached = loadSensorForWidget(context)
        dispatchNearestUpdateFor(context, cached, widgetId, widgetType)
    }

    // True if the periodic worker should be enqueued again
    private fun shouldEnqueuePeriodicWork(context: Context): Boolean {
        // Short-circuit: migrateIfNeeded runs only when the work is not cancelled.
        return isNearestWorkCancelled(context) || SensorWidgetLogic.getInstance().migrateIfNeeded(context)
    }

    // Stop all widget animations
    private fun releaseHelpers() {
        logicByWidgetId.values.forEach { it.stopAnimation() }
    }

    private fun getWidgetHelper(widgetId: Int): SensorWidgetLogic {
        if (logicByWidgetId.isEmpty()) {
            logicByWidgetId = mutableMapOf(widgetId to SensorWidgetLogic(widgetId))
        } else if (!logicByWidgetId.containsKey(widgetId)) {
            logicByWidgetId[widgetId] = SensorWidgetLogic(widgetId)
        }
        return logicByWidgetId[widgetId]!!
    }
}
