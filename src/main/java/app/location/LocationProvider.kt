package app.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal

import java.util.concurrent.Executor

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Device location through Android's [LocationManager]. A missing permission gives null.
 */
object LocationProvider {

    /**
     * The newest last known fix over the enabled providers, or null.
     */
    suspend fun getLastLocation(context: Context): Location? {
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        return manager.getProviders(true).mapNotNull { provider ->
            try {
                manager.getLastKnownLocation(provider)
            } catch (e: SecurityException) {
                null
            }
        }.maxByOrNull { it.time }
    }

    /**
     * A fresh fix from the GPS provider, else the network one, or null when neither is enabled or
     * none comes. Below API 30 the platform has no single-fix call, so the last known fix is used.
     */
    suspend fun getCurrentLocation(context: Context): Location? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return getLastLocation(context)
        }
        val manager = context.getSystemService(LocationManager::class.java) ?: return null
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) } ?: return null
        return suspendCancellableCoroutine { continuation ->
            val signal = CancellationSignal()
            continuation.invokeOnCancellation { signal.cancel() }
            try {
                manager.getCurrentLocation(provider, signal, Executor { it.run() }) { location ->
                    continuation.resume(location)
                }
            } catch (e: SecurityException) {
                continuation.resume(null)
            }
        }
    }
}
