package base

import android.app.Application

import app.anr.AnrReporter

import io.flutter.FlutterInjector

import sdk.Sdk

/**
 * The app's base [Application]: hands [Sdk] the application context, starts the Flutter loader's
 * initialisation and then the ANR reporter. Subclasses call super.onCreate first.
 */
open class BaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        Sdk.initialize(this)
        FlutterInjector.instance().flutterLoader().startInitialization(this)
        AnrReporter.start()
    }
}
