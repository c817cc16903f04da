// Stand-in for Flutter's injector: hands out the one FlutterLoader of the process.
package io.flutter

import io.flutter.embedding.engine.loader.FlutterLoader

class FlutterInjector private constructor() {

    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val shared = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = shared
    }
}
