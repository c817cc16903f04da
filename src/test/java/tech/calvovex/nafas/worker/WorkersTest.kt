package tech.calvovex.nafas.worker

import android.Manifest
import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import app.airquality.PreferenceStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.calvovex.nafas.Host
import widget.AppLifecycleHolder

@RunWith(RobolectricTestRunner::class)
class WorkersTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun runNearest(state: Lifecycle.State?, fromClick: Boolean = false): ListenableWorker.Result {
        AppLifecycleHolder.lifecycleState = state
        app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit().clear().commit()
        shadowOf(app).clearBroadcastIntents()
        return runBlocking {
            TestListenableWorkerBuilder<NearestWidgetWorker>(app)
                .setInputData(workDataOf("EXTRA_NEAREST_WORKER_FROM_CLICK" to fromClick)).build().doWork()
        }
    }

    @Test
    fun nearestWorkerChoosesAccuracyByPermissionAndForeground() {
        // Offline, so no request leaves. In the background without background permission the last
        // fix is used, not stored, and the widgets are redrawn; in front, from a click or with
        // background permission a fresh fix is taken and stored.
        Host.givePhone(app, -6.2, 106.83, background = false, online = false)
        assertEquals(ListenableWorker.Result.success(), runNearest(Lifecycle.State.STARTED))
        assertNull(PreferenceStore.getLastKnownLocation(app))
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE })

        runNearest(Lifecycle.State.RESUMED)
        assertNotNull(PreferenceStore.getLastKnownLocation(app))
        runNearest(null, fromClick = true)
        assertNotNull(PreferenceStore.getLastKnownLocation(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        runNearest(Lifecycle.State.STARTED)
        assertNotNull(PreferenceStore.getLastKnownLocation(app))

        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val failure = workDataOf("reason" to "NearestWidgetOneTimeWorker no permission")
        assertEquals(ListenableWorker.Result.failure(failure), runNearest(Lifecycle.State.RESUMED))
    }

    @Test
    fun favoriteWorkerFailsWithoutWidgetId() {
        val worker = TestListenableWorkerBuilder<FavoriteWidgetOneTimeWorker>(app).build()
        val failure = workDataOf("reason" to "invalid app widget id")
        assertEquals(ListenableWorker.Result.failure(failure), runBlocking { worker.doWork() })
    }
}
