// Stand-in for Flutter's older FlutterMain entry: delegates to the injector's FlutterLoader.
package io.flutter.view

import android.content.Context
import io.flutter.FlutterInjector

object FlutterMain {

    @JvmStatic
    fun startInitialization(applicationContext: Context) {
        FlutterInjector.instance().flutterLoader().startInitialization(applicationContext)
    }

    @JvmStatic
    fun ensureInitializationComplete(applicationContext: Context, args: Array<String>?) {
        FlutterInjector.instance().flutterLoader().ensureInitializationComplete(applicationContext, args)
    }
}
