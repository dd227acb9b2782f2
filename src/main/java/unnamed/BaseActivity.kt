/*
 * Takes the Flutter engine activity's place: an Activity that holds the app's method channels by
 * name. A channel hands each call, with a MethodResult for the answer, to the MethodCallHandler
 * registered on it; a call on a channel with no handler is answered notImplemented.
 */
package unnamed

import android.app.Activity

open class BaseActivity : Activity() {
    val channels = HashMap<String, MethodChannel>()

    fun channel(name: String): MethodChannel = channels.getOrPut(name) { MethodChannel() }
}

fun interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: MethodResult)
}

interface MethodResult {
    fun success(value: Any?)

    fun error(code: String, message: String?, details: Any?)

    fun notImplemented()
}

/**
 * One call: its method name and arguments, a map keyed by argument name.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

interface MethodInvoker {
    fun invoke(method: String, arguments: Any?, result: MethodResult?)
}

class MethodChannel(@JvmField var handler: MethodCallHandler? = null) : MethodInvoker {
    /**
     * A null result means no answer is wanted.
     */
    override fun invoke(method: String, arguments: Any?, result: MethodResult?) {
        val reply = result ?: NO_REPLY
        handler?.onMethodCall(MethodCall(method, arguments), reply) ?: reply.notImplemented()
    }

    private companion object {
        val NO_REPLY = object : MethodResult {
            override fun success(value: Any?) {}

            override fun error(code: String, message: String?, details: Any?) {}

            override fun notImplemented() {}
        }
    }
}

/**
 * The platform plugin whose channel SystemUiChangeTask reports on.
 */
class ChromeHost(@JvmField val plugin: Plugin) {
    class Plugin(@JvmField val channel: Channel)

    class Channel(@JvmField val methodChannel: MethodInvoker)
}
