/*
 * Runs as a WorkManager coroutine job that forwards one geofence transition to Dart code running
 * in a background Flutter engine. doWork reads the event from the input data, tries to promote
 * itself to a foreground job with a notification, posts engine and channel setup to the main
 * thread, and then hands the event to handleGeofenceEvent. The engine, the initialized flag and
 * the queue of pending updates live in the companion object, so every worker in the process shares
 * them. Updates are only sent directly once Dart calls "GeofencingService.initialized". Until then
 * they wait in the queue, and that call sends them in arrival order.
 */
package io.flutter.plugins.geofencing

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters

import id.co.nafas.android.R

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation

import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GeofencingWorker(private val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams), MethodChannel.MethodCallHandler {

    companion object {
        private val TAG = "GeofencingWorker"

        /**
         * Default channel id given to the notification builder; on Android O and later it is
         * replaced by the id of the channel that was actually created.
         */
        private val CHANNEL_ID = "NAFAS_LOCATION_FG_SERVICE_CHANNEL"

        /**
         * Created at most once per process, and only after a registered callback handle resolves;
         * later workers reuse it.
         */
        private var backgroundFlutterEngine: FlutterEngine? = null
        /**
         * Becomes true only when Dart reports that it is ready; it is also the lock that guards
         * the engine and pendingUpdates.
         */
        private val initialized = AtomicBoolean(false)

        // Updates queued until the Dart side reports that it is initialized.
        private val pendingUpdates = ArrayDeque<List<Any>>()
    }

    /**
     * Assigned on the main thread inside initEngineAndChannel, so it may be used only by code that
     * runs after that posted block.
     */
    private lateinit var flutterBGChannel: MethodChannel

    private fun createNotification(
        context: Context,
        title: String? = null,
        text: String? = null,
        channelId: String? = null,
        channelName: String? = null
    ): Notification {
        // Notification channels exist only from Android O, so older versions use the builder with
        // no channel set up.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentTitle(title ?: "Location Service")
            .setContentText(text ?: "Running")
            .setSmallIcon(R.drawable.ic_nafas)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId ?: CHANNEL_ID,
                channelName ?: "Nafas Foreground Service Channel",
                NotificationManager.IMPORTANCE_DEFAULT
            )
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            builder.setChannelId(channel.id)
        }
        return builder.build()
    }

    private fun randomNotificationId(): Int {
        // Both bounds are inclusive, which gives 100 possible ids.
        return (0..99).random()
    }

    private fun initEngineAndChannel(context: Context) {
        // Setup is posted to the main looper because a FlutterEngine must be created on the main
        // thread.
        Handler(this.context.mainLooper).post {
            synchronized(initialized) {
                if (backgroundFlutterEngine == null) {
                    val pref = context.getSharedPreferences(
                        PluginPreferences.sharedPreferencesKey,
                        Context.MODE_PRIVATE
                    )
                    val callbackHandle =
                        pref.getLong(PluginPreferences.callbackHandleKey, 0L)

                    if (callbackHandle == 0L) {
                        Log.e(TAG, "Fatal: no callback registered")
                        // Returning from the whole posted block also skips the channel setup
                        // below, so no handler is registered for this worker.
                        return@post
                    }
                    val callbackInfo = FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
                    if (callbackInfo == null) {
                        Log.e(TAG, "Fatal: failed to find callback")
                        return@post
                    }
                    // Assigned after the handle checks, so a later worker tries again when they fail.
                    backgroundFlutterEngine = FlutterEngine(context)
                    val flutterLoader = FlutterInjector.instance().flutterLoader()

                    if (!flutterLoader.initialized()) {
                        flutterLoader.startInitialization(context)
                    }

                    val mainHandler = Handler(Looper.getMainLooper())
                    // The Dart callback starts only after the loader has finished initializing,
                    // and that callback runs on the main thread.
                    flutterLoader.ensureInitializationCompleteAsync(context, null, mainHandler) {
                        val dartCallback = DartExecutor.DartCallback(
                            context.assets,
                            flutterLoader.findAppBundlePath(),
                            callbackInfo
                        )
                        backgroundFlutterEngine!!.dartExecutor.executeDartCallback(dartCallback)
                    }
                }
            }
            val binaryMessenger = backgroundFlutterEngine!!.dartExecutor.binaryMessenger
            flutterBGChannel = MethodChannel(
                binaryMessenger,
                "plugins.flutter.io/geofencing_plugin_background"
            )
            // The messenger keeps one handler per channel name, so the latest worker's handler is
            // the one that receives the initialized call.
            flutterBGChannel.setMethodCallHandler(this)
        }
    }

    override suspend fun doWork(): Result {
        val callbackHandle = inputData.getLong("callbackHandle", 0)
        // Both arrays must be in the input data, or the !! calls below throw.
        val geofenceIds = inputData.getStringArray("triggeringGeofences")
        val locations = inputData.getDoubleArray("locationList")
        val transitionType = inputData.getInt("geofenceTransition", 0)

        return withContext(Dispatchers.IO) {
            try {
                // A failure here is only logged, and the event is still delivered without
                // foreground status.
                setForeground(getForegroundInfo())
            } catch (e: Exception) {
                Log.e("GeofencingWorker", "Exception when setForeground " + e.stackTrace)
            }
            // This only posts setup to the main thread. Any direct send from handleGeofenceEvent
            // is posted to the same looper later, so the channel is assigned before it is used.
            initEngineAndChannel(context)
            handleGeofenceEvent(
                callbackHandle,
                geofenceIds!!.toList(),
                locations!!.toList(),
                transitionType
            )
            // Success means the update was queued or posted, not that Dart has handled it.
            Result.success()
        }
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // From Android 14 the foreground service type is passed explicitly; older versions use the
        // constructor without it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(
                randomNotificationId(),
                createNotification(context, "Geofence Nafas Service", "Sending geofence event"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE
            )
        } else {
            ForegroundInfo(
                randomNotificationId(),
                createNotification(context, "Geofence Nafas Service", "Sending geofence event")
            )
        }
    }

    private fun handleGeofenceEvent(
        callbackHandle: Long, geofenceIds: List<String>,
        locations: List<Double>, transitionType: Int
    ) {
        // The Dart side receives the handle, ids, coordinates and transition type as one
        // positional list, in this order.
        val geofenceUpdateList =
            listOf(callbackHandle, geofenceIds, locations, transitionType)
        // This uses the same lock as onMethodCall, so an update cannot slip in between draining
        // the queue and setting the flag.
        synchronized(initialized) {
            if (!initialized.get()) {
                pendingUpdates.add(geofenceUpdateList)
            } else {
                Handler(context.mainLooper).post { flutterBGChannel.invokeMethod("", geofenceUpdateList) }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "GeofencingService.initialized") {
            synchronized(initialized) {
                while (!pendingUpdates.isEmpty()) {
                    // The queue is drained oldest first, so queued events reach Dart in the order
                    // they arrived.
                    flutterBGChannel.invokeMethod("", pendingUpdates.remove())
                }
                initialized.set(true)
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }
}
