// Stand-in for the Flutter embedding's activity: no Flutter UI is drawn; it only makes an engine.
package io.flutter.embedding.android

import android.os.Bundle
import androidx.core.app.ComponentActivity
import io.flutter.embedding.engine.FlutterEngine

/**
 * An Activity whose androidx lifecycle follows it; when created it makes a [FlutterEngine] and
 * hands it to [configureFlutterEngine].
 */
open class FlutterActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine(this))
    }

    /** Hook for the app to register its plugins and channels on the new engine. */
    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}
}
