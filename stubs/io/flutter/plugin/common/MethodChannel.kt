// A plain stand-in for Flutter's engine, which no registry here serves: only what the plug-in
// and the example host call. Calls are handed over as objects, with no codec.
package io.flutter.plugin.common

/** Hands a call sent to a channel to the handler registered under that channel's name. */
class BinaryMessenger {
    val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()

    /**
     * Runs the handler at once on the caller's thread, whereas Flutter delivers these calls on the
     * main thread.
     */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) =
            handlers.getValue(channel).onMethodCall(call, result)
}

class MethodCall(val method: String, private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = arguments[key] as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
    }

    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }
}
