/*
 * Component registrars and tasks for RegistrarCallbacks: a continuation reads a finished task's
 * state under its lock, a factory builds an instance from the dependencies it looks up, and the
 * library versions go to one shared registry through a publisher.
 */
package unnamed

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.concurrent.Executor

fun interface TaskContinuation {
    fun then(task: AsyncResult): Any?
}

fun interface InstanceFactory {
    fun create(lookup: DependencyLookup): Any?
}

interface ResultHandler

fun interface DependencyLookup {
    fun getAll(key: DependencyKey): Set<*>
}

interface AsyncResult

/**
 * A task's state, read and written under lock.
 */
class AsyncResultImpl : AsyncResult {
    @JvmField val lock = Any()
    @JvmField var complete = false
    @JvmField var canceled = false
    @JvmField var failure: Exception? = null
    @JvmField var result: Any? = null
}

class TaskFailedException(cause: Throwable?) : RuntimeException(cause)

object ErrorHelper {
    @JvmStatic
    @Throws(IOException::class)
    fun raise(message: String): Nothing = throw IOException(message)
}

/**
 * A value made by init on the first get.
 */
class LazyValue(init: () -> Any) {
    private val value by lazy(init)

    fun get() = value
}

object MainExecutor : Executor {
    private val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        handler.post(command)
    }
}

data class DependencyKey(val type: Class<*>) {
    companion object {
        @JvmStatic
        fun of(type: Class<*>) = DependencyKey(type)
    }
}

data class VersionInfo(val name: String, val version: String)

/**
 * The versions registered across the app, one registry shared through instance.
 */
class VersionRegistry(initialCapacity: Int) : HashSet<VersionInfo>(initialCapacity) {
    companion object {
        @JvmField @Volatile var instance: VersionRegistry? = null
    }
}

class VersionPublisher(val versions: Set<*>, val registry: VersionRegistry)
