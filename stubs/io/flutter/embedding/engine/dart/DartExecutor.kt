// Stand-in for Flutter's DartExecutor: runs no Dart code; it records the entry it was asked to
// start and holds the engine's messenger.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.FlutterCallbackInformation

class DartExecutor {

    val binaryMessenger = BinaryMessenger()

    /** The callback last given to [executeDartCallback]; null until one is started. */
    var startedCallback: DartCallback? = null
        private set

    fun executeDartCallback(callback: DartCallback) {
        startedCallback = callback
    }

    /** A Dart entry point: the callback to run from the bundle at [pathToBundle]. */
    class DartCallback(
        val androidAssetManager: AssetManager,
        val pathToBundle: String,
        val callbackInformation: FlutterCallbackInformation,
    )
}
