// Stand-in for Flutter's engine (not served by the registries here): method channels without a codec.
// The messenger also plays the Dart side, which sends a call on a channel and receives the reply.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
  /** A value of a map argument. */
  @Suppress("UNCHECKED_CAST")
  fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
  fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }

  fun setMethodCallHandler(handler: MethodCallHandler?) {
    messenger.handlers[name] = handler
  }
}

class BinaryMessenger {
  internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler?>()

  /** The Dart side: sends [call] on [channel] and returns the handler's reply. */
  fun send(channel: String, call: MethodCall) = Reply().also { handlers.getValue(channel)!!.onMethodCall(call, it) }
}

/** The reply as the Dart side receives it: [value] on success, [code] on error; [text] tells which. */
class Reply : MethodChannel.Result {
  var value: Any? = null
  var code: String? = null
  var text = "no reply"

  override fun success(result: Any?) {
    value = result
    text = "success $result"
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    code = errorCode
    text = "error $errorCode $errorMessage"
  }

  override fun notImplemented() {
    text = "notImplemented"
  }
}
