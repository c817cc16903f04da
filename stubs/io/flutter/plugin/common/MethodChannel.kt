// Stand-in for Flutter's MethodChannel: a named channel on a BinaryMessenger, without any codec.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    /** Sets the handler that answers the Dart side's calls on this channel; null removes it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setHandler(name, handler)
    }

    /**
     * Sends a call to the Dart side; the messenger keeps it for the Dart side to read. Flutter
     * encodes the arguments when the call is made, so a list is copied then.
     */
    fun invokeMethod(method: String, arguments: Any?) {
        messenger.send(name, MethodCall(method, if (arguments is List<*>) arguments.toList() else arguments))
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}
