package io.flutter.plugins.geofencing

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.util.Log

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationServices

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The geofencing plugin's platform side: stores the background dispatcher's handle that
 * [GeofencingWorker] reads, and adds geofences whose transitions reach
 * [GeofencingBroadcastReceiver] with their callback handle.
 */
class GeofencingPlugin(private val context: Context) : MethodChannel.MethodCallHandler {

    fun register(messenger: BinaryMessenger) {
        MethodChannel(messenger, CHANNEL).setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val args = call.arguments<List<*>>()
        when (call.method) {
            INITIALIZE_SERVICE -> {
                // Dart ints may arrive as Int or Long.
                val handle = (args!![0] as Number).toLong()
                context.getSharedPreferences(PluginPreferences.sharedPreferencesKey, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(PluginPreferences.callbackHandleKey, handle)
                    .apply()
                result.success(true)
            }
            REGISTER_GEOFENCE -> registerGeofence(args!!, result)
            else -> result.notImplemented()
        }
    }

    /**
     * [args] is [callback handle, id, latitude, longitude, radius, transition types].
     */
    private fun registerGeofence(args: List<*>, result: MethodChannel.Result) {
        try {
            val handle = (args[0] as Number).toLong()
            val id = args[1] as String
            val geofence = Geofence.Builder()
                .setRequestId(id)
                .setCircularRegion(
                    (args[2] as Number).toDouble(),
                    (args[3] as Number).toDouble(),
                    (args[4] as Number).toFloat()
                )
                .setTransitionTypes((args[5] as Number).toInt())
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build()
            val request = GeofencingRequest.Builder().addGeofence(geofence).build()
            val intent = Intent(context, GeofencingBroadcastReceiver::class.java)
                .putExtra(PluginPreferences.CALLBACK_HANDLE_KEY, handle)
            // One PendingIntent per geofence id, so each keeps its own handle; mutable because
            // Play services adds the event to it.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            )
            LocationServices.getGeofencingClient(context).addGeofences(request, pendingIntent)
                .addOnSuccessListener { result.success(true) }
                .addOnFailureListener { e -> result.error(TAG, e.message, null) }
        } catch (e: Exception) {
            // Missing location permission (SecurityException) or malformed arguments.
            Log.e(TAG, "registerGeofence failed", e)
            result.error(TAG, e.message, null)
        }
    }

    companion object {
        private const val TAG = "GeofencingPlugin"
        private const val CHANNEL = "plugins.flutter.io/geofencing_plugin"
        private const val INITIALIZE_SERVICE = "GeofencingPlugin.initializeService"
        private const val REGISTER_GEOFENCE = "GeofencingPlugin.registerGeofence"
    }
}
