/*
 * Stores app values in the SharedPreferences file FlutterSharedPreferences, mostly under keys with
 * a "flutter." prefix. Location, sensor and fetch date are kept as JSON strings from
 * kotlinx.serialization, and getters decode with the serializer the matching setter used. The
 * sensor key depends on an optional widget id, so each widget can keep its own sensor beside a
 * shared default.
 */
package app.airquality

import android.content.Context
import android.content.SharedPreferences
import android.location.Location
import androidx.core.content.edit
import java.util.Date
import kotlinx.serialization.json.Json
import model.DateSerializer
import model.LocationModel
import model.SensorModel

object PreferenceStore {

    fun getLastKnownLocation(context: Context): Location? {
        val prefs = getPrefs(context) ?: return null
        // A stored string that is not valid LocationModel JSON makes decodeFromString throw rather
        // than return null.
        val json = prefs.getString("flutter.lastKnownLocation", null) ?: return null
        val loc = Json.decodeFromString(LocationModel.serializer(), json)
        // If either coordinate is null the result is null, not a partial Location.
        return if (loc.latitude != null && loc.longitude != null) {
            Location("").apply {
                latitude = loc.latitude
                longitude = loc.longitude
            }
        } else null
    }

    fun setLastKnownLocation(context: Context, location: Location) {
        val prefs = getPrefs(context) ?: return
        // Only the coordinates are kept; accuracy, time and other Location data are dropped.
        val locModel = LocationModel(location.latitude, location.longitude)
        val json = Json.encodeToString(LocationModel.serializer(), locModel)
        // edit without commit = true applies asynchronously, so the file write may finish later,
        // though reads in this process see the value at once.
        prefs.edit { putString("flutter.lastKnownLocation", json) }
    }

    fun getBuildNo(context: Context): Int? {
        // A build number that was never stored reads as 0, which cannot be told apart from a
        // stored 0.
        return getPrefs(context)?.getInt("flutter.nafasAppBuildNo", 0)
    }

    fun setBuildNo(context: Context, buildNo: Int) {
        val prefs = getPrefs(context) ?: return
        prefs.edit {
            putInt("flutter.nafasAppBuildNo", buildNo)
        }
    }

    fun setLastFetch(context: Context, fetchDate: Date) {
        val prefs = getPrefs(context) ?: return
        // Stored as DateSerializer's JSON encoding, so a reader must decode it with the same
        // serializer.
        val dateString = Json.encodeToString(DateSerializer, fetchDate)
        prefs.edit { putString("flutter.lastFetch", dateString) }
    }

    /**
     * Takes the full key, so callers reading values written by the methods above must include the
     * "flutter." prefix.
     */
    fun getStringValue(context: Context, key: String): String? {
        val prefs = getPrefs(context) ?: return null
        return prefs.getString(key, null)
    }

    /**
     * Base address of the air-data API: the value stored under "flutter.airDataBaseUrl", else the
     * system property "airdata.baseUrl" (set by the test build), else the built-in address.
     */
    fun getAirDataBaseUrl(context: Context): String =
        getStringValue(context, "flutter.airDataBaseUrl")
            ?: System.getProperty("airdata.baseUrl") ?: "https://airdata.example"

    fun setString(context: Context, key: String, value: String) {
        val prefs = getPrefs(context) ?: return
        prefs.edit {
            putString(key, value)
        }
    }

    // remove the value stored under [key]
    fun remove(context: Context, key: String){
        // Removing a key that is not present changes nothing.
        val prefs = getPrefs(context) ?: return
        prefs.edit { remove(key) }
    }

    fun getLastSavedSensor(context: Context, widgetId: Int? = null): SensorModel? {
        val prefs = getPrefs(context) ?: return null
        // Without widgetId the shared key is used; with one, the bare widget id is the key, with
        // no "flutter." prefix. setLastSavedSensor must build the same key.
        val key = if (widgetId == null) {
            "flutter.lastSavedSensor"
        } else {
            "$widgetId"
        }
        // Invalid SensorModel JSON throws here rather than yielding null.
        val json = prefs.getString(key, null) ?: return null

        return Json.decodeFromString(SensorModel.serializer(), json)
    }

    fun setLastSavedSensor(context: Context, sensor: SensorModel, widgetId: Int? = null) {
        val prefs = getPrefs(context) ?: return
        val key = if (widgetId == null) {
            "flutter.lastSavedSensor"
        } else {
            "$widgetId"
        }

        // Overwrites any sensor already stored under the key.
        val sensorJson = Json.encodeToString(SensorModel.serializer(), sensor)

        prefs.edit {
            putString(key, sensorJson)
        }

    }

    /**
     * MODE_PRIVATE keeps the file private to this app.
     */
    private fun getPrefs(context: Context): SharedPreferences? {
        return context.getSharedPreferences(
            "FlutterSharedPreferences",
            Context.MODE_PRIVATE
        )

    }
}
