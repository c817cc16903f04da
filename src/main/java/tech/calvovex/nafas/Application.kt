/*
 * Application subclass that registers CleverTap's activity lifecycle callback after
 * BaseApplication's onCreate runs.
 */
package tech.calvovex.nafas

import base.BaseApplication

import com.clevertap.android.sdk.ActivityLifecycleCallback

class Application : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        ActivityLifecycleCallback.register(this)
    }

}
