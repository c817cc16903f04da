/*
 * Turns a geofence broadcast into background work: it starts Flutter, reads the geofencing event
 * from the intent into a WorkManager Data object, and enqueues a one-time GeofencingWorker
 * request. buildInputData returns null for an errored or incomplete event, and the request is then
 * enqueued with no input data.
 */
package io.flutter.plugins.geofencing

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import com.google.android.gms.location.GeofencingEvent
import io.flutter.view.FlutterMain

class GeofencingBroadcastReceiver : BroadcastReceiver() {


    override fun onReceive(context: Context, intent: Intent) {
        // We need to start Flutter
        FlutterMain.startInitialization(context)
        // Blocks until the initialization started above is done, so it must follow
        // startInitialization.
        FlutterMain.ensureInitializationComplete(context, null)
        // Build Data object to enqueue
        val data = buildInputData(intent)

        // Enqueue a WorkRequest to process the event.
        val workRequestBuilder = OneTimeWorkRequest.Builder(GeofencingWorker::class.java).setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
        // A null result does not stop the enqueue below; the worker just gets empty input.
        if (data != null) {
            workRequestBuilder.setInputData(data)
        }

        // If the expedited quota is used up, the request runs as ordinary, non-expedited work.
        WorkManager.getInstance(context).enqueue(workRequestBuilder.build())
    }

    private fun buildInputData(intent: Intent): Data? {
        // Falls back to 0 when the intent carries no handle.
        val callbackHandle = intent.getLongExtra(PluginPreferences.CALLBACK_HANDLE_KEY, 0)
        // Any null here or below drops the whole event, not just the missing field.
        val geofencingEvent = GeofencingEvent.fromIntent(intent) ?: return null

        if (geofencingEvent.hasError()) {
            // Since there was an error in the event, drop the event.
            val errorCode = geofencingEvent.errorCode
            Log.e(TAG, "Geofencing error: $errorCode")
            return null
        }

        val geofenceTransition = geofencingEvent.geofenceTransition
        val triggeringGeofences =
            geofencingEvent.triggeringGeofences?.map { it.requestId } ?: return null
        val triggeringLocation = geofencingEvent.triggeringLocation ?: return null
        // Stored as a two-element array, latitude first, then longitude.
        val triggeringLocationList =
            listOf(triggeringLocation.latitude, triggeringLocation.longitude)

        val inputDataBuilder = Data.Builder()
        inputDataBuilder.putLong("callbackHandle", callbackHandle)
        inputDataBuilder.putStringArray(
            "triggeringGeofences",
            triggeringGeofences.toTypedArray()
        )
        inputDataBuilder.putDoubleArray("locationList", triggeringLocationList.toDoubleArray())
        inputDataBuilder.putInt("geofenceTransition", geofenceTransition)
        return inputDataBuilder.build()
    }

    companion object {
        private const val TAG = "GeofencingBroadcastReceiver"
    }
}
