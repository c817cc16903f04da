// Stand-in for Flutter's callback lookup: the Dart side is not built here, so whoever plays it
// registers its callbacks by handle in [FlutterCallbackInformation.registry].
package io.flutter.view

/** A Dart callback: its name, its class (empty for a top-level function) and its library. */
class FlutterCallbackInformation(
    val callbackName: String,
    val callbackClassName: String,
    val callbackLibraryPath: String,
) {
    companion object {
        /** Callbacks the Dart side has registered, by handle. */
        val registry = HashMap<Long, FlutterCallbackInformation>()

        /** The callback registered under [handle], or null for an unknown handle. */
        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation? = registry[handle]
    }
}
