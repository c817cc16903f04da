// Stand-in for Flutter's BinaryMessenger: routes method calls by channel name between the platform
// code and whoever plays the Dart side (a test, the start command). Calls run on the caller's
// thread, which is the main thread in this app.
package io.flutter.plugin.common

class BinaryMessenger {

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val sent = HashMap<String, MutableList<MethodCall>>()

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    internal fun send(channel: String, call: MethodCall) {
        sent.getOrPut(channel) { mutableListOf() }.add(call)
    }

    /** Dart side: the calls the platform code invoked on [channel], oldest first. */
    fun sentOn(channel: String): List<MethodCall> = sent[channel].orEmpty().toList()

    /**
     * Dart side: calls [method] on the handler set on [channel] and returns its reply (filled in
     * when the handler answers). A channel with no handler answers not implemented.
     */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): DartReply {
        val reply = DartReply()
        val handler = handlers[channel]
        if (handler == null) reply.notImplemented() else handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }
}

/** What the platform code answered to a Dart-side call; the first answer counts. */
class DartReply : MethodChannel.Result {

    /** "success", "error" or "notImplemented"; null while no answer has come. */
    var kind: String? = null
        private set

    /** The success value, or the error's details. */
    var value: Any? = null
        private set

    var errorCode: String? = null
        private set

    var errorMessage: String? = null
        private set

    override fun success(result: Any?) = answer("success", result)

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        if (kind == null) {
            this.errorCode = errorCode
            this.errorMessage = errorMessage
        }
        answer("error", errorDetails)
    }

    override fun notImplemented() = answer("notImplemented", null)

    private fun answer(kind: String, value: Any?) {
        if (this.kind == null) {
            this.kind = kind
            this.value = value
        }
    }
}
