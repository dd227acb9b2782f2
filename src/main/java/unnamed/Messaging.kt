/* The listener and config types of the MessageDispatcher contract. */
package unnamed

fun interface MessageListener {
    fun onMessage(message: Any?)
}

class DispatcherConfig
