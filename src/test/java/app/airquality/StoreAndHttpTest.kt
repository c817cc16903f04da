/*
 * Runs under Robolectric and covers three things. The first is PreferenceStore's keys and defaults
 * in the Flutter preferences file. The second is HttpRequester against a local air-data server, a
 * failed connection and a bad URL. The third is ConnectivityChecker's capability rule.
 */
package app.airquality

import airdata.AirDataServer
import android.content.Context
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import model.SensorModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StoreAndHttpTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This opens the same file the store uses, so the test can check the raw keys it writes.
     */
    private val prefs = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    @Test
    fun preferenceStoreKeysAndDefaults() {
        val shared = SensorModel("a", "Shared", "10", "5", null)
        val own = SensorModel("b", "Own", null, "7", null)
        PreferenceStore.setLastSavedSensor(app, shared)
        // With a widget id the sensor is stored under the id itself, "7", with no prefix. An id
        // with nothing stored, such as 8, reads back as null.
        PreferenceStore.setLastSavedSensor(app, own, 7)
        assertTrue(prefs.getString("flutter.lastSavedSensor", "")!!.contains("Shared"))
        assertTrue(prefs.getString("7", "")!!.contains("Own"))
        assertEquals(shared, PreferenceStore.getLastSavedSensor(app))
        assertEquals(own, PreferenceStore.getLastSavedSensor(app, 7))
        assertNull(PreferenceStore.getLastSavedSensor(app, 8))

        assertNull(PreferenceStore.getLastKnownLocation(app))
        PreferenceStore.setLastKnownLocation(app, Location("").apply { latitude = -6.2; longitude = 106.8 })
        val loc = PreferenceStore.getLastKnownLocation(app)!!
        assertEquals(-6.2, loc.latitude, 0.0)
        assertEquals(106.8, loc.longitude, 0.0)
        // A null longitude in the stored JSON makes the whole location unreadable, so it reads
        // back as null.
        prefs.edit().putString("flutter.lastKnownLocation", """{"latitude":1.0,"longitude":null}""").commit()
        assertNull(PreferenceStore.getLastKnownLocation(app))

        // The build number reads 0 until one is set.
        assertEquals(0, PreferenceStore.getBuildNo(app))
        PreferenceStore.setBuildNo(app, 12)
        assertEquals(12, prefs.getInt("flutter.nafasAppBuildNo", 0))
    }

    @Test
    fun fetchReportsBodyHttpErrorIoFailureAndBadUrl() {
        val server = AirDataServer().start()
        // Stopping in finally keeps the server from running on when an assertion fails.
        try {
            val nearest = HttpRequester.fetch("${server.baseUrl}/api/v1/location/nearest",
                mapOf("latitude" to -6.1963, "longitude" to 106.8324))!!
            assertTrue(nearest.status)
            assertTrue(nearest.response!!.contains("Menteng"))
            // Without parameters the server answers 400, and the result carries status false with
            // the code and reason phrase.
            val missing = HttpRequester.fetch("${server.baseUrl}/api/v1/location/nearest", null)!!
            assertFalse(missing.status)
            assertEquals(400, missing.errorCode)
            assertEquals("Bad Request", missing.errorMessage)
        } finally {
            server.stop()
        }
        // A connection failure still gives a result with status false and a non-empty message. An
        // unparsable URL gives null instead.
        val down = HttpRequester.fetch("http://127.0.0.1:9/", null)!!
        assertFalse(down.status)
        assertTrue(down.errorMessage!!.isNotEmpty())
        assertNull(HttpRequester.fetch("not a url", mapOf("a" to 1)))
    }

    @Test
    fun onlineOnlyWithInternetValidatedAndNotSuspended() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val all = listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_SUSPENDED)
        (all.indices.map { all - all[it] } + listOf(all)).forEach { caps ->
            val nc = ShadowNetworkCapabilities.newInstance()
            caps.forEach { shadowOf(nc).addCapability(it) }
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, nc)
            assertEquals(caps.toString(), caps == all, ConnectivityChecker.isOnline(app))
        }
        // With no active network the device counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null)
        assertFalse(ConnectivityChecker.isOnline(app))
    }
}
