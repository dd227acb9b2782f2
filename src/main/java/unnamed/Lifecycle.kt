/*
 * Lifecycle and saved state for ForegroundStateObserver and SavedStateObserver: observers of a
 * provider's lifecycle events, owners of a saved-state registry and of an object store, and the
 * holder of restored handles whose view model is created on first use.
 */
package unnamed

import android.os.Bundle

enum class LifecycleEvent { ON_CREATE, ON_START, ON_STOP }

fun interface StateObserver {
    fun onStateChanged(source: LifecycleProvider, event: LifecycleEvent)
}

class Lifecycle {
    @JvmField val observers = ArrayList<StateObserver>()

    fun removeObserver(observer: StateObserver) {
        observers.remove(observer)
    }
}

fun interface LifecycleProvider {
    fun getLifecycle(): Lifecycle
}

class ForegroundTracker {
    @JvmField var started = false
}

/**
 * Calls an observer's methods for an event; onAny marks the pass for methods that take any event.
 */
fun interface LifecycleAdapter {
    fun handleEvent(source: LifecycleProvider, event: LifecycleEvent, onAny: Boolean)
}

/**
 * State restored for a component, by key; each key's state can be consumed once.
 */
class StateRegistry(private val restored: Bundle?) {
    fun consumeRestoredState(key: String): Bundle? {
        val state = restored?.getBundle(key)
        restored?.remove(key)
        return state
    }
}

fun interface RegistryOwner {
    fun getSavedStateRegistry(): StateRegistry
}

fun interface StoreOwner {
    fun getStore(): ObjectStore
}

class ObjectStore

/**
 * A component that is recreated with a default constructor and then handed its owner.
 */
fun interface RecreatableComponent {
    fun onRecreated(owner: RegistryOwner)
}

class HandlesProvider(@JvmField val registry: StateRegistry) {
    @JvmField var restored = false
    @JvmField var restoredState: Bundle? = null
    @JvmField val viewModel: Lazy<HandlesViewModel> = lazy { HandlesViewModel() }
}

class HandlesViewModel
