/*
 * Builds a window-layout backend chosen by the extension API level, or returns null. It passes the
 * class loader of WindowLayoutBackendProvider to LayoutComponentProvider to get a layout component
 * and returns null when there is none. Level 2 and up gets ExtensionBackendApi2, level 1 gets
 * ExtensionBackendApi1 with a ReflectionAdapter, and lower levels get ExtensionBackendApi0. Any
 * Throwable during loading yields null instead of propagating.
 */
package unnamed

import java.util.Objects

object WindowLayoutLoader : () -> Any? {
    override fun invoke(): Any? {
        return try {
            val loader = WindowLayoutBackendProvider::class.java.classLoader

            // A null class loader, as for bootstrap classes, skips the provider and so leads to a
            // null result.
            val provider = loader?.let {
                LayoutComponentProvider(
                    loader,
                    ReflectionAdapter(
                        loader
                    )
                )
            }

            val component = provider?.windowLayoutComponent()

            if (component == null) {
                null
            } else {
                val adapter = ReflectionAdapter(
                    Objects.requireNonNull(loader),
                )

                val level = ExtensionApiLevel.current()
                when {
                    level >= 2 -> {
                        ExtensionBackendApi2(
                            component,
                        )
                    }
                    level == 1 -> {
                        ExtensionBackendApi1(
                            component,
                            adapter,
                        )
                    }
                    else -> {
                        ExtensionBackendApi0()
                    }
                }
            }
        } catch (e: Throwable) {
            ExtensionLoadLog
            null
        }
    }
}
