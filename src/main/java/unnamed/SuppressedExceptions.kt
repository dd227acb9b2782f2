/*
 * Looks up Throwable.addSuppressed by reflection once at class initialization; the field stays
 * null when no single-Throwable overload exists.
 */
package unnamed

import java.lang.reflect.Method

internal object SuppressedExceptions {
    @JvmField
    val addSuppressedMethod: Method?

    init {
        val methods = Throwable::class.java.methods
        addSuppressedMethod = methods.firstOrNull {
            it.name == "addSuppressed" && it.parameterTypes.singleOrNull() == Throwable::class.java
        }
    }
}
