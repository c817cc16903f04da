/*
 * Renders the home-screen air-quality widgets and wraps the WorkManager, notification and
 * preference calls they rely on. updateWidget picks a state from the saved sensor and the network,
 * maps widget type and state to a layout, and fills either the empty text or the category and
 * value views. It then attaches the refresh and open click intents. The unit stored for each
 * widget id decides whether the ISPU or the AQI helpers supply the colors, labels and icons. One
 * shared instance holds the refresh-animation flag, so playRefreshAnimation cycles frames until
 * updateWidget, stopAnimation or its one-minute limit clears it.
 */
package app.widget

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.core.app.NotificationCompat
import androidx.core.os.ConfigurationCompat
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.airquality.AqiUtils
import app.airquality.ConnectivityChecker
import app.airquality.PreferenceStore
import event.WidgetEvent
import id.co.nafas.android.R
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import model.SensorModel
import java.util.Locale
import tech.calvovex.nafas.FavoriteMediumWidget
import tech.calvovex.nafas.FavoriteSmallWidget
import tech.calvovex.nafas.NearestMediumWidget
import tech.calvovex.nafas.NearestSmallWidget
import tech.calvovex.nafas.worker.WidgetEventWorker

/**
 * Logic untuk widget
 * Wrapper untuk service function
 */
class SensorWidgetLogic(appWidgetId: Int? = null) {
    /**
     * Index into the four refresh frames; the modulo step keeps it in 0..3.
     */
    private var animFrame = 0
    /**
     * Loop flag read by the coroutine in playRefreshAnimation and cleared by stopAnimation,
     * updateWidget or the one-minute limit. Every widget that uses the same instance shares it.
     */
    private var animating = false

    companion object {
        /**
         * Eagerly created process-wide instance; callers going through getInstance share the
         * animation state above.
         */
        private val instance = SensorWidgetLogic()
        fun getInstance(): SensorWidgetLogic = instance
    }

    /**
     * The layout is chosen from the last saved sensor, so the frames land in the same view tree
     * that updateWidget would show. Only the refresh button image changes, through partial
     * updates.
     */
    @OptIn(DelicateCoroutinesApi::class)
    fun playRefreshAnimation(context: Context, widgetType: WidgetType, appWidgetId: Int) {
        val refreshFrames = arrayOf(
            R.drawable.loading_0,
            R.drawable.loading_1,
            R.drawable.loading_2,
            R.drawable.loading_3
        )

        val sensorModel = PreferenceStore.getLastSavedSensor(context)

        val state = resolveState(context, sensorModel)
        val layoutResId = getLayoutRes(widgetType, state)
        if (layoutResId != null){
            val views = RemoteViews(context.packageName, layoutResId)
            val widgetManager = AppWidgetManager.getInstance(context)

            animating = true
            animFrame = 0
            // Stop the animation after one minute at the latest
            var elapsed = 0
            // Each tick sets the next frame, pushes a partial update and waits 100 ms. After 600
            // ticks (60,000 ms) the loop ends even if nothing else stops it.
            GlobalScope.launch {
                while (animating){
                    views.setImageViewResource(R.id.refresh_btn, refreshFrames[animFrame])
                    animFrame = (animFrame + 1) % refreshFrames.size
                    widgetManager.partiallyUpdateAppWidget(appWidgetId, views)
                    delay(100)

                    elapsed += 100
                    if (elapsed >= (60 * 1000)){
                        animating = false
                    }
                }
            }
        }
    }

    fun stopAnimation() {
        animating = false
    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE to the provider class of the type. It targets the given
     * ids, or every placed instance of that provider when ids is null.
     */
    fun triggerAppUpdate(context: Context, widgetType: WidgetType, appWidgetIds: IntArray? = null) {
        try {
            val widgetClass = getWidgetClass(widgetType)

            val refreshIntent = Intent(context, widgetClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            }

            val ids = appWidgetIds ?: run {
                val widgetManager = AppWidgetManager.getInstance(context)
                widgetManager.getAppWidgetIds(ComponentName(context, widgetClass!!))
            }

            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            context.sendBroadcast(refreshIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e("TESTING", "ERROR IN TRIGGER APP UPDATE $Unit")
        }

    }

    /**
     * Update widget with sensor data or empty state
     */
    fun updateWidget(context: Context, sensorModel: SensorModel?, appWidgetId: Int?, widgetType: WidgetType, appContext: Boolean) {
        // Stops any running refresh animation first, so its loop does not overwrite the freshly
        // bound views.
        stopAnimation()

        // The UNKNOWN type has no provider class, so nothing is drawn.
        val widgetClass = getWidgetClass(widgetType) ?: return
        val state = resolveState(context, sensorModel)
        val layoutResId = getLayoutRes(widgetType, state)

        layoutResId?.let {
            val views = RemoteViews(context.packageName, it)
            val widgetManager = AppWidgetManager.getInstance(context)
            val widgetComponent = ComponentName(context, widgetClass)

            // With no sensor, the state is NO_DATA or NO_CONNECTION and the layout is an empty
            // one, so only its message text is set.
            if (sensorModel == null) {
                bindEmptyText(context, state, views)
            } else {
                // A missing or unparsable pm25 counts as 0.0 for the PM2.5 display only: "12.3"
                // gives 13 and null gives 0. The index helpers get null instead.
                val pm25Raw = sensorModel.pm25?.toDoubleOrNull() ?: 0.0
                val valuePm25Ceil = Math.ceil(pm25Raw).toInt()
                val valueIspu = AqiUtils.pm25ToAqiAlt(sensorModel.pm25?.toDoubleOrNull())
                val valueAqi = AqiUtils.pm25ToAqi(sensorModel.pm25?.toDoubleOrNull())

                // Without a widget id or a stored unit, the widget falls back to AQI. "PM2.5"
                // keeps the AQI colors and labels and changes only the shown number.
                val unitParam = appWidgetId?.let { loadUnit(context, it) } ?: "AQI"
                val isIspu = unitParam == "ISPU"

                // ISPU colors come from the ISPU value; every other unit takes them from the AQI
                // value.
                val colorTextRes = if (isIspu) AqiUtils.getTextColorForUnhealthy(context, valueIspu)
                else AqiUtils.getTextColorForModerate(context, valueAqi)

                // Category texts are bound first, then the same RemoteViews is passed on for the
                // icons, background and numbers.
                bindCategoryViews(context, views, valueAqi, valueIspu, isIspu, colorTextRes, widgetType)
                    .run { bindSensorValues(context, this, valueAqi, valuePm25Ceil, valueIspu, isIspu, colorTextRes, widgetType, sensorModel, unitParam) }
            }

            // Resets the button to its idle image, replacing whatever animation frame was shown
            // last.
            views.setImageViewResource(R.id.refresh_btn, R.drawable.refresh_black)
            val nafasUri = sensorModel?.getUri()
            // The refresh click is keyed to this widget id. The background click opens the
            // sensor's URI or a fixed fallback page.
            views.setOnClickPendingIntent(R.id.refresh_btn, createRefreshIntent(context, widgetClass, appWidgetId!!))
            views.setOnClickPendingIntent(R.id.background, createOpenIntent(context, nafasUri))

            // When appContext is true, these views go to every instance of the provider; when
            // false, only to appWidgetId.
            if (appContext){
                widgetManager.updateAppWidget(widgetComponent, views)
            }else{
                widgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }

    /**
     * Save selected unit (AQI or ISPU)
     */
    fun saveUnit(context: Context, appWidgetId: Int, unit: String) {
        // The key contains the widget id, so each placed widget keeps its own unit.
        PreferenceStore.setString(context, "nafaswidget_${appWidgetId}_unit", unit)
    }

    /**
     * Load selected unit (AQI or ISPU), null if not found
     */
    fun loadUnit(context: Context, appWidgetId: Int): String? {
        // Returns null for a widget that never had a unit saved; updateWidget then uses AQI.
        return PreferenceStore.getStringValue(context, "nafaswidget_${appWidgetId}_unit")
    }

    /**
     * Enqueue work immediately
     */
    fun enqueueWorker(context: Context, className: Class<out ListenableWorker?>, inputData: Data?) {
        // Asks for expedited execution and falls back to ordinary work when the expedited quota is
        // used up.
        val workRequestBuilder = OneTimeWorkRequest.Builder(className)
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            .apply { inputData?.let { setInputData(it) } }
        WorkManager.getInstance(context).enqueue(workRequestBuilder.build())
    }

    /**
     * Enqueue unique periodic work, updating an existing one
     */
    fun enqueuePeriodicWork(context: Context, uniqueName: String, periodicWorkRequest: PeriodicWorkRequest) {
        // UPDATE keeps an existing work with this name and applies the new request to it, instead
        // of cancelling and replacing it.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            uniqueName,
            ExistingPeriodicWorkPolicy.UPDATE,
            periodicWorkRequest
        )
    }

    /**
     * Cancel unique worker if exists
     */
    fun cancelWork(context: Context, uniqueName: String) {
        // Cancelling a name that has no work has no effect.
        WorkManager.getInstance(context).cancelUniqueWork(uniqueName)
    }

    /**
     * Check if the last work info of a unique work is cancelled, returns false if no workInfo found
     */
    fun isWorkCancelled(context: Context, name: String): Boolean {
        val workInfoList = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name)
        return try {
            var cancelled = false
            // get() blocks until WorkManager returns the list. Each entry overwrites the flag, so
            // only the last entry's state counts, and an empty list yields false.
            for (workInfo in workInfoList.get()) {
                cancelled = workInfo.state == WorkInfo.State.CANCELLED
            }
            cancelled
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    fun isNetworkAvailable(context: Context): Boolean {
        return ConnectivityChecker.isOnline(context)
    }

    /**
     * Request code in 0..99 for the open intent. Different codes keep separate PendingIntents,
     * while a repeated code reuses one that FLAG_UPDATE_CURRENT refreshes.
     */
    fun generateRequestCode(): Int = (0..99).random()

    /**
     * A sensor with a uuid gives OK whatever the network state. Otherwise connectivity decides
     * between NO_DATA and NO_CONNECTION. LOADING is never returned here.
     */
    private fun resolveState(context: Context, sensorModel: SensorModel?): WidgetState {
        return when {
            sensorModel?.uuid != null -> WidgetState.OK
            isNetworkAvailable(context) -> WidgetState.NO_DATA
            else -> WidgetState.NO_CONNECTION
        }
    }

    fun getWidgetClass(widgetType: WidgetType): Class<*>? = when (widgetType) {
        WidgetType.FAV_SMALL -> FavoriteSmallWidget::class.java
        WidgetType.FAV_MEDIUM -> FavoriteMediumWidget::class.java
        WidgetType.NEAREST_SMALL -> NearestSmallWidget::class.java
        WidgetType.NEAREST_MEDIUM -> NearestMediumWidget::class.java
        WidgetType.UNKNOWN -> null
    }

    /**
     * Small and medium types each have an OK, an empty and a loading layout, and NO_DATA and
     * NO_CONNECTION share the empty one. For example, NEAREST_MEDIUM with NO_CONNECTION gives
     * sensor_widget_medium_empty, and UNKNOWN gives null.
     */
    private fun getLayoutRes(widgetType: WidgetType, state: WidgetState): Int? = when {
        widgetType == WidgetType.FAV_SMALL || widgetType == WidgetType.NEAREST_SMALL -> when (state) {
            WidgetState.OK -> R.layout.nearest_widget
            WidgetState.NO_DATA, WidgetState.NO_CONNECTION -> R.layout.sensor_widget_empty
            WidgetState.LOADING -> R.layout.sensor_widget_loading
        }
        widgetType == WidgetType.FAV_MEDIUM || widgetType == WidgetType.NEAREST_MEDIUM -> when (state) {
            WidgetState.OK -> R.layout.nearest_widget_medium
            WidgetState.NO_DATA, WidgetState.NO_CONNECTION -> R.layout.sensor_widget_medium_empty
            WidgetState.LOADING -> R.layout.sensor_widget_medium_loading
        }
        else -> null
    }

    private fun bindEmptyText(context: Context, state: WidgetState, views: RemoteViews): RemoteViews {
        // Uses the first configured locale, or US when there is none.
        val defaultLocale = ConfigurationCompat.getLocales(context.resources.configuration)[0] ?: Locale.US
        val text = when (state) {
            // Only an exact en_US match gets the _en strings. Any other locale, English ones such
            // as en_GB included, gets the _id strings.
            WidgetState.NO_CONNECTION -> if (defaultLocale == Locale.US) context.getString(R.string.no_internet_en) else context.getString(R.string.no_internet_id)
            else -> if (defaultLocale == Locale.US) context.getString(R.string.no_data_available_en) else context.getString(R.string.no_data_available_id)
        }
        views.setTextViewText(R.id.nearest_empty_text, text)
        return views
    }

    private fun bindCategoryViews(
        context: Context,
        views: RemoteViews,
        valueAqi: Int?,
        valueAqiAlt: Int?,
        isIspu: Boolean,
        alertColorText: Int,
        widgetType: WidgetType
    ): RemoteViews {
        // Medium layouts have recommendation, top and bottom category views; small ones have only
        // value_category.
        if (isMediumWidget(widgetType)) {
            views.setTextColor(R.id.last_update, alertColorText)
            // Four strings are destructured by position: recommendation, very-unhealthy label,
            // sensitive-groups label and main label. ISPU passes an empty third entry, so its
            // bottom category is always hidden.
            val (recText, veryUnhText, sensESGText, unHText2) = if (isIspu) {
                listOf(AqiUtils.getRecommendationTextSimple(context, valueAqiAlt),
                    AqiUtils.getVeryUnhealthyText(context, valueAqiAlt),"",
                    AqiUtils.getSimpleUnhealthyLabel(context, valueAqiAlt)
                )
            }else{
                listOf(AqiUtils.getRecommendationText(context, valueAqi),
                    AqiUtils.getVeryUnhealthyLabel(context, valueAqi),
                    AqiUtils.getSensitiveGroupsLabel(context, valueAqi),
                    AqiUtils.getUnhealthyLabel(context, valueAqi)
                )
            }

            views.setTextViewText(R.id.recommendation, recText)
            // An empty label hides the view instead of leaving a blank row.
            if (veryUnhText != ""){
                views.setTextViewText(R.id.value_top_category, veryUnhText)
                views.setViewVisibility(R.id.value_top_category, View.VISIBLE)
            }else{
                views.setViewVisibility(R.id.value_top_category, View.GONE)
            }

            if (sensESGText != ""){
                views.setTextViewText(R.id.value_bottom_category, sensESGText)
                views.setViewVisibility(R.id.value_bottom_category, View.VISIBLE)
            }else{
                views.setViewVisibility(R.id.value_bottom_category, View.GONE)
            }

            views.setTextViewText(R.id.value_category, unHText2)
        } else {
            views.setTextViewText(
                R.id.value_category,
                if (isIspu) AqiUtils.getSimpleCategoryLabel(context, valueAqiAlt)
                else AqiUtils.getCategoryLabel(context, valueAqi)
            )
        }
        return views
    }

    private fun bindSensorValues(
        context: Context,
        views: RemoteViews,
        valueAqi: Int?,
        valuePm25: Int?,
        valueIspu: Int?,
        isIspu: Boolean,
        alertColorText: Int,
        widgetType: WidgetType,
        sensorModel: SensorModel,
        unitParam: String
    ): RemoteViews {
        // The background, the location or pin icon and the logo all follow the same unit switch as
        // the text color, so one widget never mixes ISPU and AQI styling.
        val bgRes = if (isIspu) AqiUtils.getIspuWidgetBackgroundRes(context, valueIspu)
        else AqiUtils.getWidgetBackgroundRes(context, valueAqi)

        var locIcon = if (isIspu) AqiUtils.getLocationWidgetIconForUnhealthy(valueIspu)
        else AqiUtils.getLocationWidgetIconForModerate(valueAqi)

        // Favorite widgets show a pin instead of the location icon
        if (widgetType == WidgetType.FAV_SMALL || widgetType == WidgetType.FAV_MEDIUM) {
            locIcon = if (isIspu) AqiUtils.getPinWidgetIconForUnhealthy(valueIspu)
            else AqiUtils.getPinWidgetIconForModerate(valueAqi)
        }

        val nafasLogo = if (isIspu) AqiUtils.getLogoIconForUnhealthy(valueIspu)
        else AqiUtils.getLogoIconForModerate(valueAqi)

        // Applies the background by naming the view's setBackgroundResource method, which
        // RemoteViews invokes on the hosted view.
        views.setInt(R.id.nearest_widget_color_layout, "setBackgroundResource", bgRes)

        views.setImageViewResource(R.id.location_icon, locIcon)
        views.setImageViewResource(R.id.nafas_logo, nafasLogo)

        views.setTextColor(R.id.sensor_name, alertColorText)
        views.setTextViewText(R.id.sensor_name, sensorModel.name ?: "")
        // The number follows the stored unit, and the label shows the unit string exactly as
        // stored.
        views.setTextViewText(R.id.value, formatValue(unitParam, valueAqi, valuePm25, valueIspu))
        views.setTextViewText(R.id.value_label, unitParam)
        views.setTextViewText(R.id.last_update, sensorModel.getFormattedTill())

        return views
    }

    /**
     * Unknown units fall back to AQI, and a null value shows as empty text. For example, unit
     * "PM2.5" with pm25 13 gives "13".
     */
    private fun formatValue(unit: String, aqi: Int?, pm25: Int?, ispu: Int?) = when (unit) {
        "AQI" -> aqi?.toString() ?: ""
        "PM2.5" -> pm25?.toString() ?: ""
        "ISPU" -> ispu?.toString() ?: ""
        else -> aqi?.toString() ?: ""
    }

    private fun isMediumWidget(widgetType: WidgetType) =
        widgetType == WidgetType.FAV_MEDIUM || widgetType == WidgetType.NEAREST_MEDIUM

    /**
     * Broadcasts back to the widget's own provider with a custom action and the widget id as an
     * extra, so the provider can tell which instance was tapped.
     */
    private fun createRefreshIntent(context: Context, widgetClass: Class<*>, appWidgetId: Int): PendingIntent {
        val refreshIntent = Intent(context, widgetClass).apply {
            action = "REFRESH_BUTTON_CLICKED_ACTION"
            putExtra("EXTRA_WIDGET_ID", appWidgetId)
        }
        // The widget id as request code keeps each widget's refresh intent apart; extras alone do
        // not.
        return PendingIntent.getBroadcast(
            context,
            appWidgetId,
            refreshIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun createOpenIntent(context: Context, uri: Uri?): PendingIntent {
        val openMapIntent = Intent(Intent.ACTION_VIEW).apply {
            // A sensor without a URI opens a fixed fallback web page.
            data = uri ?: Uri.parse("https://airwatch.example/home")
        }
        return PendingIntent.getActivity(
            context,
            generateRequestCode(),
            openMapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Returns true once when the stored build number is absent (read as 0) or lower than the
     * constant. It then stores the constant, so later calls return false.
     */
    fun migrateIfNeeded(context: Context): Boolean {
        val currentVersion = PreferenceStore.getBuildNo(context) ?: 0
        if (2025022002 > currentVersion) {
            // Fresh install or upgrade from an older build
            PreferenceStore.setBuildNo(context, 2025022002)
            return true
        }
        return false
    }

    fun buildForegroundNotification(
        context: Context,
        contentTitle: String? = null,
        contentText: String? = null,
        channelId: String? = null,
        channelName: String? = null
    ): Notification {

        // The builder starts on the default channel id; on Android O and above it is switched to
        // the channel created below.
        val notificationBuilder = NotificationCompat.Builder(
            context,
            "NAFAS_LOCATION_FG_SERVICE_CHANNEL"
        )
            .setContentTitle(contentTitle ?: "Location Service")
            .setContentText(contentText ?: "Running")
            .setSmallIcon(R.drawable.ic_nafas)

        // Android O+ channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This local shadows the parameter. A null argument falls back to the default id,
            // which is also the builder's initial channel.
            val channelId = channelId ?: "NAFAS_LOCATION_FG_SERVICE_CHANNEL"
            val notificationChannel = NotificationChannel(
                channelId,
                channelName ?: "Airwatch Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            val manager = context.getSystemService(
                NotificationManager::class.java
            )
            // Creating a channel whose id already exists does not add a second one, so calling
            // this on every start is allowed.
            manager.createNotificationChannel(notificationChannel)
            notificationBuilder.setChannelId(
                notificationChannel.id
            )
        }

        return notificationBuilder.build()
    }

    /**
     * Added and removed events go to WidgetEventWorker as one-time work; the enabled and disabled
     * handlers below do nothing.
     */
    fun onWidgetAdded(context: Context, widgetType: WidgetType) {
        enqueueEvent(context, widgetType, WidgetEvent.ADDED)
    }

    fun onWidgetRemoved(context: Context, widgetType: WidgetType) {
        enqueueEvent(context, widgetType, WidgetEvent.REMOVED)
    }

    fun onWidgetEnabled(context: Context, widgetType: WidgetType) {

    }

    fun onWidgetDisabled(context: Context, widgetType: WidgetType) {

    }

    private fun enqueueEvent(context: Context, widgetType: WidgetType, widgetEvent: WidgetEvent) {
        enqueueWorker(
            context,
            WidgetEventWorker::class.java,
            Data.Builder().apply {
                // Enum names are passed as strings, for example FAV_SMALL and ADDED.
                putString("EXTRA_WIDGET_TYPE", widgetType.toString())
                putString("EXTRA_EVENT_WIDGET", widgetEvent.toString())
            }.build()
        )
    }
}
