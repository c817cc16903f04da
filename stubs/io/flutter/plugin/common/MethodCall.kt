// Stand-in for Flutter's MethodCall: a method name and its arguments, passed on unchanged.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** The arguments as the caller's type. */
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T? = arguments as T?
}
