package crash

import android.util.Log

import java.util.concurrent.ConcurrentHashMap

/**
 * Switches off a class whose code has thrown: once [handleThrowable] records it,
 * [isCrashing] stays true for it for the rest of the process.
 */
object CrashShield {
    private const val TAG = "CrashShield"

    private val crashingClasses: MutableSet<Class<*>> = ConcurrentHashMap.newKeySet()

    @JvmStatic
    fun isCrashing(klass: Class<*>): Boolean = klass in crashingClasses

    @JvmStatic
    fun handleThrowable(t: Throwable, klass: Class<*>) {
        Log.e(TAG, "${klass.name} failed and is switched off", t)
        crashingClasses.add(klass)
    }
}
