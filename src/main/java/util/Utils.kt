package util

import android.app.ActivityManager
import android.content.Context
import android.os.Build

import sdk.Sdk

/**
 * Device state checks for the reporting code.
 */
object Utils {

    /**
     * True while the user has restricted this app's background work (API 28+); never before that.
     */
    @JvmStatic
    fun isRestricted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false
        }
        val am = Sdk.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        return am.isBackgroundRestricted
    }
}
