/*
 * Stand-in for Firebase's executors registrar, which no reachable registry serves: only the three
 * lazily made executors that unnamed.RegistrarCallbacks reads, each a real thread pool.
 */
package com.google.firebase.concurrent

import unnamed.LazyValue
import java.util.concurrent.Executors

object ExecutorsRegistrar {
    @JvmField val a = LazyValue { Executors.newFixedThreadPool(4) }
    @JvmField val b = LazyValue { Executors.newCachedThreadPool() }
    @JvmField val c = LazyValue { Executors.newSingleThreadScheduledExecutor() }
}
