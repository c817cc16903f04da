// Stand-in for CleverTap's activity lifecycle hook: records the activity events it sees and sends
// nothing anywhere.
package com.clevertap.android.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle

class d_2 private constructor() {

    companion object {
        /** Activity events seen, as "created:MainActivity" and the like, oldest first. */
        val events = mutableListOf<String>()

        /** Registers the activity lifecycle tracking on [application]. */
        @JvmStatic
        fun b(application: Application) {
            application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                private fun seen(event: String, activity: Activity) {
                    events.add("$event:${activity.javaClass.simpleName}")
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = seen("created", activity)

                override fun onActivityStarted(activity: Activity) = seen("started", activity)

                override fun onActivityResumed(activity: Activity) = seen("resumed", activity)

                override fun onActivityPaused(activity: Activity) = seen("paused", activity)

                override fun onActivityStopped(activity: Activity) = seen("stopped", activity)

                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

                override fun onActivityDestroyed(activity: Activity) = seen("destroyed", activity)
            })
        }
    }
}
