/*
 * Flutter host activity. It registers the generated plugins and opens a method channel through
 * which Dart can send an initialize call carrying a callback handle, and it stores that handle in
 * private shared preferences. It also observes its own lifecycle and, on Android 12 and later,
 * forwards the extras of each new intent to the default CleverTap instance as a notification-click
 * event.
 */
package tech.calvovex.nafas

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.clevertap.android.sdk.CleverTapAPI

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant

import widget.AppLifecycleHolder

/**
 * As a DefaultLifecycleObserver, onResume and onStart push RESUMED and STARTED into
 * AppLifecycleHolder.
 */
class MainActivity: FlutterActivity(), DefaultLifecycleObserver {

    /**
     * Null until onCreate runs. If getDefaultInstance returns null, the ?. call in onNewIntent
     * skips the push.
     */
    private var cleverTap: CleverTapAPI? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        val channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            WIDGET_EVENT_CHANNEL
        )
        // Every call on this channel is routed to onMethodCall. Only INITIALIZE is answered, and
        // any other method gets notImplemented.
        channel.setMethodCallHandler { call, result ->
            onMethodCall(call, result)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super<FlutterActivity>.onCreate(savedInstanceState)
        // The activity observes itself. The onStart and onResume overloads that take a
        // LifecycleOwner are the observer callbacks, not the Activity ones.
        lifecycle.addObserver(this)
        cleverTap = CleverTapAPI.getDefaultInstance(applicationContext)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Below API 31 (S), new intents are not forwarded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            cleverTap?.pushNotificationClickedEvent(intent.extras)
        }
    }

    override fun onResume(owner: LifecycleOwner) {
        AppLifecycleHolder.lifecycleState = Lifecycle.State.RESUMED
    }

    override fun onStart(owner: LifecycleOwner) {
        AppLifecycleHolder.lifecycleState = Lifecycle.State.STARTED
    }

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // The arguments are read as an untyped list. Only the INITIALIZE branch uses them.
        val arguments = call.arguments<ArrayList<*>>()
        when (call.method) {
            INITIALIZE -> {
                saveCallbackHandle(this, arguments)
                result.success(true)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    private fun saveCallbackHandle(ctx: Context, arguments: ArrayList<*>?) {
        // Requires a non-null list whose first element is a Long. Otherwise the !! or the cast
        // throws out of the handler before result.success is sent.
        val handle = arguments!![0] as Long
        // apply writes asynchronously, so the Dart side can receive true before the handle reaches
        // disk.
        ctx.getSharedPreferences(SHARED_PREFERENCES_KIT, Context.MODE_PRIVATE)
            .edit()
            .putLong(CALLBACK_DISPATCHER_HANDLE_KEY, handle)
            .apply()
    }

    /**
     * The channel and method names must match the strings the Dart side uses.
     */
    companion object {
        private const val WIDGET_EVENT_CHANNEL = "id.co.nafas/widget_event_channel"
        private const val INITIALIZE = "NafasWidgetEvent.initialize"
        private const val SHARED_PREFERENCES_KIT = "nafas_widget_event_cache"
        private const val CALLBACK_DISPATCHER_HANDLE_KEY = "callback_dispatch_handler"
    }
}
