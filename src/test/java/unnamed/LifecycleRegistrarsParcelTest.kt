/*
 * Tests, under Robolectric, how lifecycle observers react to lifecycle events, how registrar
 * callbacks turn task results into values, errors or services, and how a list parcelable survives
 * a parcel round trip. It also checks a window-layout loader and a system UI change task. The test
 * class shares one `Lifecycle` and a `LifecycleProvider` that returns it. Observers are driven
 * with that provider as the source, and the lifecycle's observer list shows whether an observer
 * removed itself.
 */
package unnamed

import android.os.Bundle
import android.os.Looper
import android.os.Parcel
import java.io.IOException
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LifecycleRegistrarsParcelTest {
    private val lifecycle = Lifecycle()
    private val source = LifecycleProvider { lifecycle }

    @Test
    fun foregroundFollowsStartAndStop() {
        val tracker = ForegroundTracker()
        val observer = ForegroundStateObserver(tracker)
        // `ON_START` sets the tracker, and the following `ON_CREATE` leaves it started; only
        // `ON_STOP` clears it.
        observer.onStateChanged(source, LifecycleEvent.ON_START)
        observer.onStateChanged(source, LifecycleEvent.ON_CREATE)
        assertTrue(tracker.started)
        observer.onStateChanged(source, LifecycleEvent.ON_STOP)
        assertFalse(tracker.started)
    }

    /**
     * The observer builds this class by its name. It records the owner it is handed in a companion
     * field, so the test can read it afterwards.
     */
    class Recreated : RecreatableComponent {
        override fun onRecreated(owner: RegistryOwner) {
            handed = owner
        }

        companion object {
            var handed: RegistryOwner? = null
        }
    }

    class Owner(restored: Bundle?) : RegistryOwner, StoreOwner {
        private val registry = StateRegistry(restored)

        override fun getSavedStateRegistry() = registry

        /**
         * Hands back a new `ObjectStore` on each call.
         */
        override fun getStore() = ObjectStore()
    }

    @Test
    fun savedStateRecreatesAndMerges() {
        // One name is a real class and the other names no class; `ON_CREATE` is still expected to
        // finish and to hand the owner to the real one.
        val classes = arrayListOf(Recreated::class.java.name, "none")
        val owner = Owner(Bundle().apply { putBundle("androidx.savedstate.Restarter", Bundle().apply { putStringArrayList("classes_to_restore", classes) }) })
        val observer = SavedStateObserver(owner, 0)
        lifecycle.observers += observer
        // In mode 0, any event but `ON_CREATE` fails with an `AssertionError`.
        assertThrows(AssertionError::class.java) { observer.onStateChanged(source, LifecycleEvent.ON_START) }
        observer.onStateChanged(source, LifecycleEvent.ON_CREATE)
        assertSame(owner, Recreated.handed)
        // After handling `ON_CREATE`, the observer has removed itself from the lifecycle.
        assertTrue(lifecycle.observers.isEmpty())
        // Cleared so the next check shows that a second observer on the same owner recreates
        // nothing.
        Recreated.handed = null
        SavedStateObserver(owner, 0).onStateChanged(source, LifecycleEvent.ON_CREATE)
        assertNull(Recreated.handed)

        val calls = ArrayList<String>()
        val adapters = arrayOf(LifecycleAdapter { _, event, onAny -> calls += "a $event $onAny" }, LifecycleAdapter { _, _, onAny -> calls += "b $onAny" })
        SavedStateObserver(adapters, 1).onStateChanged(source, LifecycleEvent.ON_STOP)
        // Mode 1 runs every adapter in array order with `onAny` false, then runs them all again
        // with true.
        assertEquals(listOf("a ON_STOP false", "b false", "a ON_STOP true", "b true"), calls)

        val key = "androidx.lifecycle.internal.SavedStateHandlesProvider"
        val holder = HandlesProvider(StateRegistry(Bundle().apply { putBundle(key, Bundle().apply { putInt("x", 2) }) }))
        holder.restoredState = Bundle().apply { putInt("x", 1); putInt("y", 1) }
        // Mode 2 rejects any event other than `ON_CREATE` with an `IllegalStateException`.
        assertThrows(IllegalStateException::class.java) { SavedStateObserver(holder, 2).onStateChanged(source, LifecycleEvent.ON_STOP) }
        SavedStateObserver(holder, 2).onStateChanged(source, LifecycleEvent.ON_CREATE)
        // The merge keeps keys already restored and lets the registry's bundle win on a clash: x
        // goes from 1 to 2, and y stays 1.
        assertEquals(listOf(2, 1), listOf("x", "y").map { holder.restoredState!!.getInt(it) })
        holder.restoredState = null
        SavedStateObserver(holder, 2).onStateChanged(source, LifecycleEvent.ON_CREATE)
        // With no restored state to merge into, it stays null, yet the view model still gets
        // initialised.
        assertNull(holder.restoredState)
        assertTrue(holder.viewModel.isInitialized())
    }

    /**
     * Runs a task through mode 0 of `RegistrarCallbacks` and returns what that mode makes of it.
     */
    private fun then(task: AsyncResultImpl) = RegistrarCallbacks(0).then(task)

    private fun done(vararg pairs: Pair<String, String>) = AsyncResultImpl().apply {
        complete = true
        result = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }
    }

    /**
     * Returns only the message of the `IOException`, which the assertions compare against error
     * codes.
     */
    private fun raised(task: AsyncResultImpl) = assertThrows(IOException::class.java) { then(task) }.message

    @Test
    fun registrarTasksAndInstances() {
        assertEquals("token", then(done("registration_id" to "token")))
        assertEquals("gone", then(done("unregistered" to "gone")))
        // The error "RST" is mapped to "INSTANCE_ID_RESET", while other error strings such as
        // "BLOCKED" pass through unchanged.
        assertEquals("INSTANCE_ID_RESET", raised(done("error" to "RST")))
        // A null result bundle and an empty one both give "SERVICE_NOT_AVAILABLE".
        assertEquals("SERVICE_NOT_AVAILABLE", raised(done().apply { result = null }))
        assertEquals("SERVICE_NOT_AVAILABLE", raised(done()))
        assertEquals("BLOCKED", raised(done("error" to "BLOCKED")))
        val failure = IllegalArgumentException()
        // A task failure is wrapped in `TaskFailedException` with the original as its cause.
        assertSame(failure, assertThrows(TaskFailedException::class.java) { then(done().apply { this.failure = failure }) }.cause)
        // A task that is not complete is rejected with `IllegalStateException`.
        assertThrows(IllegalStateException::class.java) { then(AsyncResultImpl()) }

        val lookup = DependencyLookup { setOf(VersionInfo("kotlin", "2")) }
        assertTrue(listOf(12, 13, 14).all { RegistrarCallbacks(it).create(lookup) is ExecutorService })
        var ran = false
        (RegistrarCallbacks(15).create(lookup) as MainExecutor).execute { ran = Looper.myLooper() == Looper.getMainLooper() }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ran)
        val first = RegistrarCallbacks(6).create(lookup) as VersionPublisher
        val second = RegistrarCallbacks(6).create(lookup) as VersionPublisher
        assertEquals(setOf(VersionInfo("kotlin", "2")), first.versions)
        // Two publishers made separately share one registry instance.
        assertSame(first.registry, second.registry)
    }

    private fun roundTrip(value: StringListParcelable): StringListParcelable {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        // The trailing string shows that reading the parcelable consumes exactly what writing it
        // produced.
        parcel.writeString("after")
        parcel.setDataPosition(0)
        return StringListParcelable.CREATOR.createFromParcel(parcel).also { assertEquals("after", parcel.readString()) }
    }

    @Test
    fun parcelRoundTrip() {
        val back = roundTrip(StringListParcelable("label", arrayListOf("a", "b")))
        assertEquals("label" to listOf("a", "b"), back.label to back.items)
        // A null item list comes back as null, not as an empty list.
        val empty = roundTrip(StringListParcelable("only", null))
        assertEquals("only" to null, empty.label to empty.items)
    }

    @Test
    fun windowLayoutWithoutExtensionsIsNull() {
        // Under Robolectric, no window extensions are present, so the loader gives null.
        assertNull(WindowLayoutLoader.invoke())
    }

    @Test
    fun systemUiChangeSendsVisibility() {
        val sent = ArrayList<Any?>()
        val channel = MethodChannel { call, _ -> sent += call.method to call.arguments }
        val host = ChromeHost(ChromeHost.Plugin(ChromeHost.Channel(channel)))
        SystemUiChangeTask(host, 2).run()
        SystemUiChangeTask(host, 6).run()
        // Value 2 sends `[true]` and value 6 sends `[false]`, both on the
        // "SystemChrome.systemUIChange" method.
        assertArrayEquals(arrayOf("SystemChrome.systemUIChange" to listOf(true), "SystemChrome.systemUIChange" to listOf(false)), sent.toTypedArray())
    }
}
