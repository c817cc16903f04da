// Stand-in for Flutter's loader: there is no native library or asset to load here, so
// initialisation completes as soon as it starts.
package io.flutter.embedding.engine.loader

import android.content.Context
import android.os.Handler

class FlutterLoader {

    private var done = false

    fun initialized(): Boolean = done

    fun startInitialization(context: Context) {
        done = true
    }

    fun ensureInitializationComplete(context: Context, args: Array<String>?) {
        startInitialization(context)
    }

    /** Starts initialisation if needed, then posts [callback] on [handler]. */
    fun ensureInitializationCompleteAsync(
        context: Context,
        args: Array<String>?,
        handler: Handler,
        callback: Runnable,
    ) {
        startInitialization(context)
        handler.post(callback)
    }

    /** The assets folder that holds the Dart bundle. */
    fun findAppBundlePath(): String = "flutter_assets"
}
