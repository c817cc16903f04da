package tech.calvovex.nafas

import android.Manifest
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import kotlin.concurrent.thread

/** What the phone and Android's startup do around the app, for the start command and the tests. */
object Host {

    /** Real WorkManager as androidx.startup would start it; [synchronous] runs work at enqueue. */
    fun startWorkManager(app: Application, synchronous: Boolean = false) {
        // Android names the app's process after its package; Robolectric leaves the name unset when
        // the application has meta-data, and WorkManager then takes it for a secondary process.
        app.applicationInfo.processName = app.applicationInfo.processName ?: app.packageName
        if (synchronous) {
            WorkManagerTestInitHelper.initializeTestWorkManager(
                app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
            )
        } else {
            WorkManager.initialize(app, Configuration.Builder().build())
        }
    }

    /** Location granted (background too when [background]), a fix at [lat], [lng], a validated network. */
    fun givePhone(app: Application, lat: Double, lng: Double, background: Boolean = true, online: Boolean = true) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (background) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
        })
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            listOf(
                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED
            ).forEach { shadowOf(capabilities).addCapability(it) }
        }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Robolectric hands an explicit broadcast to every receiver whose filter matches its action;
     * Android hands it to the named component alone. Routes the manifest's receivers as Android does.
     */
    fun routeBroadcastsByComponent(app: Application) {
        val receivers = shadowOf(app).registeredReceivers.map { it.broadcastReceiver to it.intentFilter }
        shadowOf(app).clearRegisteredReceivers()
        val filter = IntentFilter("REFRESH_BUTTON_CLICKED_ACTION")
        receivers.forEach { (_, f) -> f.actionsIterator().forEach { filter.addAction(it) } }
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val component = intent.component?.className
                receivers.filter { (r, f) -> if (component != null) r.javaClass.name == component else f.matchAction(intent.action) }
                    .forEach { it.first.onReceive(context, intent) }
            }
        }, filter, Context.RECEIVER_EXPORTED)
    }

    /**
     * Idles the main looper until no one-time work has been queued or running for two seconds and
     * [done] holds (fetches run on threads of their own, outside WorkManager).
     */
    fun runQueuedWork(app: Application, timeoutMs: Long = 30_000, done: () -> Boolean = { true }) {
        val pending = WorkQuery.fromStates(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING)
        var quiet = 0
        val end = System.currentTimeMillis() + timeoutMs
        while ((quiet < 20 || !done()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
            val busy = WorkManager.getInstance(app).getWorkInfos(pending).get().any { it.periodicityInfo == null }
            quiet = if (busy) 0 else quiet + 1
        }
    }

    /** The visible texts of a widget's view, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The widget events enqueued so far, as "TYPE|EVENT", sorted (read off the main thread, as Room wants). */
    fun widgetEvents(app: Application): List<String> {
        var events = listOf<String>()
        thread {
            val dao = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao()
            events = dao.getAllWorkSpecIds().mapNotNull { dao.getWorkSpec(it) }.filter { it.workerClassName.endsWith(".WidgetEventWorker") }
                .map { it.input.getString("EXTRA_WIDGET_TYPE") + "|" + it.input.getString("EXTRA_EVENT_WIDGET") }.sorted()
        }.join()
        return events
    }
}
