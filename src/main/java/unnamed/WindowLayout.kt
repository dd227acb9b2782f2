/*
 * Window-layout backend types that WindowLayoutLoader chooses between. The layout component comes
 * from the device's androidx.window.extensions, looked up by reflection; without them there is none.
 */
package unnamed

import android.util.Log

object WindowLayoutBackendProvider {
    /**
     * Worked out by WindowLayoutLoader on first read, then reused; the default lazy is
     * synchronized, so concurrent first reads run it once.
     */
    val backend: Any? by lazy(WindowLayoutLoader)
}

class ReflectionAdapter(val loader: ClassLoader) {
    fun loadClass(name: String): Class<*> = loader.loadClass(name)
}

class LayoutComponentProvider(private val loader: ClassLoader, private val adapter: ReflectionAdapter) {
    /**
     * Null when the provider class or either method is missing, when getWindowExtensions returns
     * null, or when loading fails with a reflective or linkage error.
     */
    fun windowLayoutComponent(): Any? = try {
        val provider = adapter.loadClass(EXTENSIONS_PROVIDER)
        val extensions = provider.getMethod("getWindowExtensions").invoke(null)
        extensions?.javaClass?.getMethod("getWindowLayoutComponent")?.invoke(extensions)
    } catch (e: ReflectiveOperationException) {
        null
    } catch (e: LinkageError) {
        null
    }

    companion object {
        const val EXTENSIONS_PROVIDER = "androidx.window.extensions.WindowExtensionsProvider"
    }
}

object ExtensionApiLevel {
    /**
     * Loads the provider through Class.forName, not the adapter's loader. Any throwable, or a
     * non-Int answer, gives 0.
     */
    fun current(): Int = try {
        val provider = Class.forName(LayoutComponentProvider.EXTENSIONS_PROVIDER)
        val extensions = provider.getMethod("getWindowExtensions").invoke(null)
        extensions?.javaClass?.getMethod("getVendorApiLevel")?.invoke(extensions) as? Int ?: 0
    } catch (e: Throwable) {
        0
    }
}

class ExtensionBackendApi0

class ExtensionBackendApi1(val component: Any, val adapter: ReflectionAdapter)

class ExtensionBackendApi2(val component: Any)

object ExtensionLoadLog {
    /**
     * Runs once, the first time the object is touched, so the line is logged at most once per
     * process.
     */
    init {
        Log.d("WindowLayoutLoader", "No window layout extensions on this device")
    }
}
