/*
 * Handles a widget event in the background by starting a headless Flutter engine from a Dart
 * callback handle kept in shared preferences, then sending the event over a method channel. doWork
 * decodes the widget type and event from input data, tries to run in the foreground, schedules
 * engine setup on the main thread and then dispatches. Events that arrive before Dart reports it
 * is initialized wait in pendingEvents and are flushed from onMethodCall; after that, each event
 * is posted directly. The queue and the ready flag are only touched while holding the
 * isChannelReady lock.
 */
package tech.calvovex.nafas.worker

import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import event.WidgetEvent
import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.widget.SensorWidgetLogic
import app.widget.WidgetType

class WidgetEventWorker(
    context: Context,
    workerParams: WorkerParameters,
) :
    CoroutineWorker(context, workerParams), MethodChannel.MethodCallHandler {
    /**
     * Companion state is shared by every worker in the process, so a later run reuses the engine
     * and ready flag left by an earlier one.
     */
    companion object {
        private var flutterEngine: FlutterEngine? = null
        private val isChannelReady = AtomicBoolean(false)

        private val pendingEvents = mutableListOf<String>()

        private val TAG = "WidgetEventWorker"
    }

    private lateinit var flutterBGChannel: MethodChannel

    private val appContext = context

    override suspend fun doWork(): Result {
        // A missing value falls back to UNKNOWN, but a string matching no constant makes valueOf
        // throw.
        val type = inputData.getString("EXTRA_WIDGET_TYPE")?.let {
            WidgetType.valueOf(it)
        } ?: WidgetType.UNKNOWN
        val event = inputData.getString("EXTRA_EVENT_WIDGET")?.let {
            WidgetEvent.valueOf(it)
        } ?: WidgetEvent.UNKNOWN

        withContext(Dispatchers.IO) {
            try {
                // Failing to enter the foreground is only logged, and the event is still
                // dispatched.
                setForeground(getForegroundInfo())
            } catch (e: Exception) {
                Log.e(TAG, "Exception when setForeground ${e.stackTrace}")
            }

            ensureEngine(appContext)
            // ensureEngine only posts its work to the main thread, so this can run before the
            // channel exists; the pending queue covers that gap.
            dispatchEvent(type, event)
        }
        return Result.success()
    }

    private fun ensureEngine(context: Context) {
        // Runs on the main thread; isChannelReady also serves as the lock around creating the shared engine
        Handler(appContext.mainLooper).post {
            synchronized(isChannelReady) {
                if (flutterEngine == null) {
                    val sharedPreferences = context.getSharedPreferences(
                        "nafas_widget_event_cache",
                        Context.MODE_PRIVATE
                    )
                    val callbackHandle =
                        sharedPreferences.getLong("callback_dispatch_handler", 0L)
                    // Returning from the posted block here also skips creating the channel, so
                    // queued events stay pending.
                    if (callbackHandle == 0L) {
                        Log.e(TAG, "Fatal: no callback registered")
                        return@post
                    }

                    val callbackInfo =
                        FlutterCallbackInformation.lookupCallbackInformation(callbackHandle)
                    if (callbackInfo == null) {
                        Log.e(TAG, "Fatal: failed to find callback")
                        return@post
                    }
                    // Assigned after the handle checks, so a later worker tries again when they fail.
                    flutterEngine = FlutterEngine(context)

                    val flutterLoader = FlutterInjector.instance().flutterLoader()
                    if (!flutterLoader.initialized()) {
                        flutterLoader.startInitialization(context)
                    }

                    val ready = Handler(Looper.getMainLooper())
                    // The Dart callback starts only after the loader finishes initializing
                    // asynchronously on the main looper; onMethodCall then waits for its
                    // initialized call.
                    flutterLoader.ensureInitializationCompleteAsync(
                        context,
                        null,
                        ready,
                    ) {
                        val callback = DartExecutor.DartCallback(
                            context.assets,
                            flutterLoader.findAppBundlePath(),
                            callbackInfo
                        )
                        flutterEngine!!.dartExecutor.executeDartCallback(callback)
                    }
                }
            }

            // Each worker builds its own channel on the shared engine's messenger and registers
            // itself as handler, replacing an earlier worker's handler for the same channel name.
            flutterBGChannel = MethodChannel(
                flutterEngine!!.dartExecutor.binaryMessenger,
                "id.co.nafas/widget_event_background_channel",
            )

            flutterBGChannel.setMethodCallHandler(this@WidgetEventWorker)
        }
    }

    private fun dispatchEvent(widgetType: WidgetType, event: WidgetEvent) {
        synchronized(isChannelReady) {
            // For WidgetType.UNKNOWN and WidgetEvent.UNKNOWN the encoded string is
            // "UNKNOWN|UNKNOWN".
            val eventWidget = "$widgetType|$event"
            if (!isChannelReady.get()) {
                pendingEvents.add(eventWidget)
            } else {
                val events = listOf(eventWidget)
                // Once ready, a one-element list is posted to the main thread, where the channel
                // was created.
                Handler(appContext.mainLooper).post {
                    sendEventsToChannel(events)
                }
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "NafasWidgetEventService.initialized") {
            synchronized(isChannelReady) {
                // The whole queue goes out as one list in a single call and is then cleared, so
                // the loop makes one pass; setting the flag inside the same lock means no event
                // can be queued between the flush and the flag change.
                while (pendingEvents.isNotEmpty()) {
                    sendEventsToChannel(pendingEvents)
                    pendingEvents.clear()
                }
                isChannelReady.set(true)
            }
            result.success(null)
        } else {
            result.notImplemented()
        }
    }

    private fun sendEventsToChannel(events: List<String>) {
        // Dart receives every batch of events under an empty method name.
        flutterBGChannel.invokeMethod("", events)
    }

    override suspend fun getForegroundInfo(): ForegroundInfo {
        // From API 34 the short-service foreground type is declared; older versions get no type.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            ForegroundInfo(
                SensorWidgetLogic.getInstance().generateRequestCode(),
                SensorWidgetLogic.getInstance().buildForegroundNotification(
                    context = appContext,
                    contentTitle = "Widget Event Service",
                    contentText = "Sending widget event",
                ),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE,
            )
        } else {
            ForegroundInfo(
                SensorWidgetLogic.getInstance().generateRequestCode(),
                SensorWidgetLogic.getInstance().buildForegroundNotification(
                    context = appContext,
                    contentTitle = "Widget Event Service",
                    contentText = "Sending widget event",
                ),
            )
        }
    }
}
