package io.flutter.plugins

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.geofencing.GeofencingPlugin

import sdk.Sdk

/**
 * The app's plugin registrant: registers the geofencing plugin on the engine's messenger, with the
 * application context handed to [Sdk] at app start.
 */
object GeneratedPluginRegistrant {

    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        GeofencingPlugin(Sdk.getApplicationContext())
            .register(flutterEngine.dartExecutor.binaryMessenger)
    }
}
