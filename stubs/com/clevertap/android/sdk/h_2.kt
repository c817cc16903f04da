// Stand-in for CleverTap's API instance: records the notification-clicked events pushed to it and
// sends nothing anywhere.
package com.clevertap.android.sdk

import android.content.Context
import android.os.Bundle

class h_2 private constructor() {

    /** Extras of each notification-clicked event, oldest first. */
    val notificationClicks = mutableListOf<Bundle?>()

    /** Records a notification-clicked event with [extras]. */
    fun j1(extras: Bundle?) {
        notificationClicks.add(extras)
    }

    companion object {
        private var default: h_2? = null

        /** The default instance, one per process. */
        @JvmStatic
        fun a0(context: Context): h_2? = default ?: h_2().also { default = it }
    }
}
