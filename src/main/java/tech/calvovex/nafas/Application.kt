package tech.calvovex.nafas

import base.BaseApplication

import com.clevertap.android.sdk.d_2

class Application : BaseApplication() {

    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate, so the base application setup has finished first.
        d_2.b(this)
    }

}
