package sdk

import android.content.Context

/**
 * Holds the application context that the app's start hands over; reporting is on once it has.
 */
object Sdk {
    @Volatile
    private var applicationContext: Context? = null

    @JvmStatic
    fun initialize(context: Context) {
        applicationContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getApplicationContext(): Context =
        applicationContext ?: throw IllegalStateException("Sdk.initialize has not been called")

    @JvmStatic
    fun isReportingEnabled(): Boolean = applicationContext != null
}
