// Stand-in for the Flutter engine: no Dart VM runs; it carries a DartExecutor whose messenger
// links the platform code with whoever plays the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

/** One engine; every engine made is kept in [engines] for the Dart side to reach. */
class FlutterEngine(context: Context) {

    val dartExecutor = DartExecutor()

    init {
        engines.add(this)
    }

    companion object {
        /** Every engine made in this process, oldest first. */
        val engines = mutableListOf<FlutterEngine>()
    }
}
