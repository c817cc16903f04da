package app.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import androidx.work.Data
import androidx.work.PeriodicWorkRequestBuilder
import app.airquality.HttpRequester
import app.airquality.PreferenceStore
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import model.FavoriteSensorItemModel
import model.SensorModel
import org.json.JSONObject
import tech.calvovex.nafas.worker.FavoriteWidgetOneTimeWorker
import tech.calvovex.nafas.worker.FavoriteWidgetPeriodicWorker
import java.util.concurrent.TimeUnit

/**
 * Logic for favorite-sensor widgets. Keeps a [SensorWidgetLogic] helper per
 * widget instance and the sensor saved for each widget.
 */
class FavoriteWidgetLogic(widgetId: Int? = null) {

    private var helpersByWidgetId: MutableMap<Int, SensorWidgetLogic> = mutableMapOf()
    private var logicByWidgetId: MutableMap<Int, FavoriteWidgetLogic> = mutableMapOf()
    private var onComplete: ((SensorModel?) -> Unit)? = null
    private var sensor: SensorModel? = null

    // Public entry points

    // Ask the system to update the given widget
    fun refreshWidget(
        context: Context,
        widgetType: WidgetType,
        widgetId: Int
    ) {
        val ids = intArrayOf(widgetId)
        SensorWidgetLogic.getInstance().triggerAppUpdate(context, widgetType, ids)
    }

    // Sensor list
    // Load the favorite sensor list saved by the Flutter side in SharedPreference.
    fun loadSensorList(context: Context): List<FavoriteSensorItemModel>? {
        // The key carries the "flutter." prefix that the Flutter shared_preferences plugin adds.
        // Returns null when nothing is stored, and malformed JSON throws from decodeFromString.
        val listJson = PreferenceStore.getStringValue(
            context,
            "flutter.widgetFavoriteSensorList"
        ) ?: return null
        val serializer = Json { ignoreUnknownKeys = true }
        return serializer.decodeFromString<List<FavoriteSensorItemModel>>(listJson)
    }

    // Widget state management
    // Add a new widget of the given type and enqueue a one-time worker
    // to load sensor data immediately
    fun addWidget(
        context: Context,
        widgetId: Int,
        widgetType: WidgetType
    ) {
        enqueuePeriodicWorker(context, widgetType)
        enqueueOneTimeWorker(context, widgetId, widgetType)
    }

    // Clean up all state for a removed widget
    fun removeWidget(context: Context, widgetId: Int) {
        helpersByWidgetId.remove(widgetId)
        logicByWidgetId.remove(widgetId)
        clearWidgetPrefs(context, widgetId)
    }

    // Tear down a widget type: cancel work, stop animations, notify the shared logic
    fun removeWidgetType(context: Context, widgetType: WidgetType) {
        cancelPeriodicWork(context, widgetType)
        // Stops the animation of every helper this instance holds, whichever type it belongs to.
        releaseHelpers()
        SensorWidgetLogic.getInstance().onWidgetRemoved(context, widgetType)
    }

    // Register a widget type with the shared logic again
    fun resumeWidgetType(context: Context, widgetType: WidgetType) {
        SensorWidgetLogic.getInstance().onWidgetAdded(context, widgetType)
    }

    // First-time setup when a widget is placed on the home screen.
    // Shows the loading animation and enqueues a one-time worker
    // to load sensor data immediately.
    fun setupWidget(
        context: Context,
        widgetType: WidgetType,
        widgetId: Int
    ) {
        getWidgetHelper(widgetId).playRefreshAnimation(context, widgetType, widgetId)
        getWidgetHelper(widgetId).onWidgetEnabled(context, widgetType)
        enqueueOneTimeWorker(context, widgetId, widgetType)
    }

    // Restart a single widget after an update or refresh
    fun refreshWidgetState(
        context: Context,
        widgetId: Int,
        widgetType: WidgetType
    ) {
        // Nothing is redrawn or rescheduled until a sensor with a uuid has been saved for this
        // widget.
        val savedSensor = loadSavedSensor(context, widgetId) ?: return
        savedSensor.uuid ?: return

        getWidgetHelper(widgetId).onWidgetDisabled(context, widgetType)

        // The periodic work is enqueued again only when it was cancelled or migrateIfNeeded
        // reports true.
        if (shouldEnqueuePeriodicWork(context, widgetType)) {
            enqueuePeriodicWorker(context, widgetType)
        }
        updateWidget(context, widgetId, widgetType)
    }

    // Favorite list UI
    // Returns the ids of all placed widgets of the given type
    fun getWidgetIds(context: Context, widgetType: WidgetType): IntArray {
        val widgetClass = SensorWidgetLogic.getInstance().getWidgetClass(widgetType)
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // Throws NullPointerException if no widget class exists for this type.
        return appWidgetManager.getAppWidgetIds(
            ComponentName(context, widgetClass!!)
        )
    }

    fun saveSensor(context: Context, widgetId: Int, sensor: FavoriteSensorItemModel) {
        val serializer = Json { ignoreUnknownKeys = true }
        val json = serializer.encodeToString(sensor)
        // loadSavedSensor reads this key and clearWidgetPrefs removes it, so the three must stay
        // identical.
        PreferenceStore.setString(context, "nafasfavoritewidget_${widgetId}_sensor", json)
    }

    // Sensor refresh (data fetching)
    // Fetch new sensor data from the API using the UUID stored for this widget.
    // Falls back to the cached sensor when there is no UUID or no network.
    fun refreshSensor(
        context: Context,
        widgetId: Int,
        completion: ((SensorModel?) -> Unit)? = null
    ) {
        // A null completion keeps the callback already registered, and a new one replaces it. One
        // slot serves every widget id on this instance, so only the latest caller is told.
        completion?.let { onComplete = it }

        // With no saved sensor or no uuid, skip the network and answer from the cache.
        val uuid = loadSavedSensor(context, widgetId)?.uuid
            ?: run {
                notifyCallback(context, widgetId)
                return
            }

        if (!SensorWidgetLogic.getInstance().isNetworkAvailable(context)) {
            notifyCallback(context, widgetId)
            return
        }

        fetchSensorDetailAsync(context, uuid, widgetId)
    }

    // Read the saved JSON from SharedPreference and decode into a FavoriteSensorItemModel.
    // Returns null if no data has been saved yet (e.g. widget was just added).
    fun loadSavedSensor(context: Context, widgetId: Int): FavoriteSensorItemModel? {
        val json = PreferenceStore.getStringValue(
            context,
            "nafasfavoritewidget_${widgetId}_sensor"
        ) ?: return null
        val serializer = Json { ignoreUnknownKeys = true }
        return serializer.decodeFromString<FavoriteSensorItemModel>(json)
    }

    // Get or create a logic instance for a specific widget ID
    fun getLogic(widgetId: Int): FavoriteWidgetLogic {
        // One instance per widget id, created on first request and kept until removeWidget. The
        // entry exists by the last line, so !! cannot throw.
        if (logicByWidgetId.isEmpty()) {
            logicByWidgetId = mutableMapOf(widgetId to FavoriteWidgetLogic(widgetId))
        } else if (!logicByWidgetId.containsKey(widgetId)) {
            logicByWidgetId[widgetId] = FavoriteWidgetLogic(widgetId)
        }
        return logicByWidgetId[widgetId]!!
    }

    // Private helpers
    // Push cached data to the widget's RemoteViews,
    // looked up from the per-widget cache in SharedPreference
    private fun updateWidget(context: Context, widgetId: Int, widgetType: WidgetType) {
        val cached = loadCachedSensor(context, widgetId)
        dispatchUpdate(context, cached, widgetId, widgetType)
    }

    private fun loadCachedSensor(context: Context, widgetId: Int): SensorModel? {
        return PreferenceStore.getLastSavedSensor(context, widgetId)
    }

    private fun dispatchUpdate(
        context: Context,
        sensor: SensorModel?,
        widgetId: Int,
        widgetType: WidgetType,
        animationEnable: Boolean = false
    ) {
        getWidgetHelper(widgetId).updateWidget(context, sensor, widgetId, widgetType, animationEnable)
    }

    // Fetch sensor detail data from the API using the sensor's UUID.
    // Runs the HTTP request on a new thread, parses the JSON response,
    // caches it and then calls notifyCallback()
    private fun fetchSensorDetailAsync(context: Context, uuid: String, widgetId: Int) {
        // Request and parsing run on a new thread, so the callback fires on that thread rather
        // than the caller's.
        Thread {
            val urlString = "${PreferenceStore.getAirDataBaseUrl(context)}/api/v1/location/detail/$uuid"
            val response = HttpRequester.fetch(urlString, null)
            val jsonString = response?.response ?: run {
                notifyCallback(context, widgetId)
                return@Thread
            }
            try {
                // The sensor JSON sits as a string under "body". A missing field or bad JSON
                // throws here, is caught below and still reaches notifyCallback.
                val bodyString = JSONObject(jsonString).getString("body")
                val serializer = Json { ignoreUnknownKeys = true }
                sensor = serializer.decodeFromString<SensorModel>(bodyString)
                // Cached per widget id so refreshSensor and updateWidget can still show it when
                // offline.
                PreferenceStore.setLastSavedSensor(context, sensor!!, widgetId)
            } catch (e: Exception) {
                println("TESTING error when parsing $e")
            }
            notifyCallback(context, widgetId)
        }.start()
    }

    // Fire the deferred callback with the parsed sensor (or cached fallback on null),
    // then clear the callback so it fires only once.
    private fun notifyCallback(context: Context, widgetId: Int) {
        // Prefers the sensor parsed on this instance, else the per-widget cache. The callback gets
        // null when both are missing.
        onComplete?.invoke(sensor ?: loadCachedSensor(context, widgetId))
        // Cleared after the call, so a second notify without a new completion does nothing.
        onComplete = null
    }

    // Enqueue a one-time worker to fetch sensor data immediately
    private fun enqueueOneTimeWorker(
        context: Context,
        widgetId: Int,
        widgetType: WidgetType
    ) {
        // The one-time worker gets both type and id. The periodic request carries only the type,
        // because one request serves all widgets of a type.
        val data = Data.Builder().apply {
            putString("EXTRA_WIDGET_TYPE", widgetType.toString())
            putInt("EXTRA_WIDGET_ID", widgetId)
        }.build()
        SensorWidgetLogic.getInstance().enqueueWorker(
            context,
            FavoriteWidgetOneTimeWorker::class.java,
            data
        )
    }

    // Enqueue a periodic worker to refresh sensor data every 15 minutes
    private fun enqueuePeriodicWorker(context: Context, widgetType: WidgetType) {
        val data = Data.Builder()
            .putString("EXTRA_WIDGET_TYPE", widgetType.toString())
            .build()
        // Repeats every 15 minutes, WorkManager's minimum, with a 13-minute flex window, so each
        // run may start anywhere from minute 2 to minute 15 of its period.
        val periodicWork = PeriodicWorkRequestBuilder<FavoriteWidgetPeriodicWorker>(
            15L,
            TimeUnit.MINUTES,
            13L,
            TimeUnit.MINUTES
        ).setInputData(data)
            .build()
        SensorWidgetLogic.getInstance().enqueuePeriodicWork(
            context,
            workName(widgetType),
            periodicWork
        )
    }

    // Cancel the periodic worker for this widget type
    private fun cancelPeriodicWork(context: Context, widgetType: WidgetType) {
        SensorWidgetLogic.getInstance().cancelWork(context, workName(widgetType))
    }

    // True if the periodic worker for this widget type should be enqueued again
    private fun shouldEnqueuePeriodicWork(context: Context, widgetType: WidgetType): Boolean {
        // Short-circuit: migrateIfNeeded is called only when the work is not cancelled, so
        // whatever it does is skipped in the cancelled case.
        return isWorkCancelled(context, widgetType) ||
            SensorWidgetLogic.getInstance().migrateIfNeeded(context)
    }

    // Clear all SharedPreference data for a specific widget
    private fun clearWidgetPrefs(context: Context, widgetId: Int) {
        PreferenceStore.remove(context, "nafaswidget_${widgetId}_unit")
        PreferenceStore.remove(context, "nafasfavoritewidget_${widgetId}_sensor")
    }

    // Stop all widget animations
    private fun releaseHelpers() {
        helpersByWidgetId.values.forEach { it.stopAnimation() }
    }

    // Each widget type gets its own WorkManager name
    // so they can be cancelled and enqueued independently.
    private fun workName(widgetType: WidgetType): String {
        // Any type other than FAV_MEDIUM uses the small name.
        return if (widgetType == WidgetType.FAV_MEDIUM) "nafasFavoriteWidgetMediumWork"
        else "nafasFavoriteWidgetSmallWork"
    }

    private fun isWorkCancelled(context: Context, widgetType: WidgetType): Boolean {
        return SensorWidgetLogic.getInstance().isWorkCancelled(context, workName(widgetType))
    }

    /**
     * Same lazy per-id map as getLogic. The helper persists so releaseHelpers can later stop its
     * animation.
     */
    private fun getWidgetHelper(widgetId: Int): SensorWidgetLogic {
        if (helpersByWidgetId.isEmpty()) {
            helpersByWidgetId = mutableMapOf(widgetId to SensorWidgetLogic(widgetId))
        } else if (!helpersByWidgetId.containsKey(widgetId)) {
            helpersByWidgetId[widgetId] = SensorWidgetLogic(widgetId)
        }
        return helpersByWidgetId[widgetId]!!
    }

    companion object {
        private val instance = FavoriteWidgetLogic()
        fun getInstance(): FavoriteWidgetLogic = instance
    }
}
