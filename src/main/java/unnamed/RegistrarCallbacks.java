/*
 * Callback whose int type code picks its behaviour. As a task continuation, codes 17 and 18 return
 * fixed values, and any other code unpacks a completed task whose Bundle carries a messaging
 * registration reply. As a component factory, codes 12–15 return executor singletons, code 6
 * builds a version publisher, and others defer to the installations registrar. Static helpers
 * throw common exceptions with messages built from a prefix and values.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.concurrent.ExecutorsRegistrar;
import com.google.firebase.installations.FirebaseInstallationsRegistrar;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class RegistrarCallbacks implements TaskContinuation,InstanceFactory,ResultHandler {

    /**
     * Selects the branch in both then and create. Codes not listed in a switch reach its default
     * path.
     */
    public final int type;

    public RegistrarCallbacks(DependencyLookup lookup) {
        // Fixes the type at 28, which neither switch lists, so then takes the Bundle path and
        // create defers to the installations registrar.
        this.type = 28;
    }

    public RegistrarCallbacks(int n) {
        this.type = n;
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }

    public static void throwIllegalArgumentFor(Object value) {
        throw new IllegalArgumentException(value.toString());
    }

    public static void throwIllegalStateWith(Object value, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    public static <T> T throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIndexOutOfBounds(String prefix, int first, Object middle, int second, Object suffix) {
        throw new IndexOutOfBoundsException(new StringBuilder(prefix).append(first).append(middle).append(second).append(suffix).toString());
    }

    public static void throwIllegalArgumentLong(String prefix, long value) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwIllegalStateValue(Object value, String prefix) {
        throw new IllegalStateException(new StringBuilder(prefix).append(value).toString());
    }

    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIoException(Object suffix, String prefix) throws IOException {
        throw new IOException(new StringBuilder(prefix).append(suffix).toString());
    }

    public static void throwIndexOutOfBoundsMessage(String message) {
        throw new IndexOutOfBoundsException(message);
    }

    public static void throwIllegalArgumentValue(Object suffix, String prefix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(suffix).toString());
    }

    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }

    public static void throwIllegalArgumentMessage(Object suffix, String prefix) {
        throw new IllegalArgumentException(new StringBuilder(prefix).append(suffix).toString());
    }

    public static void throwUnsupported(String message) {
        throw new UnsupportedOperationException(message);
    }

    public static void throwRuntime(String message) {
        throw new RuntimeException(message);
    }

    @Override
    public Object then(AsyncResult task) {
        try {
            // Cases 17 and 18 return constants without touching the task, so task may be anything
            // for them.
            switch (type) {
                case 17:
                    return 403;
                case 18:
                    return -1;
                default:
                    AsyncResultImpl taskImpl = (AsyncResultImpl) task;
                    Object value;
                    // State is read under the task's lock so that complete, canceled, failure and
                    // result come from one consistent snapshot.
                    synchronized (taskImpl.lock) {
                        // Checks run in order: incomplete, canceled, an IOException rethrown as
                        // itself, and any other failure wrapped in TaskFailedException.
                        if (!taskImpl.complete) throw new IllegalStateException("Task is not yet complete");
                        if (taskImpl.canceled) throw new CancellationException("Task is already canceled.");
                        if (taskImpl.failure instanceof IOException) throw (IOException) taskImpl.failure;
                        if (taskImpl.failure != null) throw new TaskFailedException(taskImpl.failure);
                        value = taskImpl.result;
                    }
                    Bundle bundle = (Bundle) value;
                    // A completed task with a null result is treated as the service being
                    // unavailable; null is returned if raise comes back.
                    if (bundle == null) {
                        ErrorHelper.raise("SERVICE_NOT_AVAILABLE");
                        return null;
                    }
                    String registrationId = bundle.getString("registration_id");
                    if (registrationId != null) {
                        return registrationId;
                    }
                    // A reply carrying "unregistered" instead of "registration_id" also counts as
                    // success, and that value is returned.
                    registrationId = bundle.getString("unregistered");
                    if (registrationId != null) {
                        return registrationId;
                    }
                    String error = bundle.getString("error");
                    // For example, a Bundle with error="RST" raises INSTANCE_ID_RESET, while a
                    // Bundle with none of the three keys logs a warning and raises
                    // SERVICE_NOT_AVAILABLE.
                    if ("RST".equals(error)) {
                        ErrorHelper.raise("INSTANCE_ID_RESET");
                        return null;
                    }
                    if (error == null) {
                        Log.w("FirebaseMessaging", "Unexpected response: " + bundle, new Throwable());
                        ErrorHelper.raise("SERVICE_NOT_AVAILABLE");
                        return null;
                    }
                    // Any other error string is raised unchanged as the error code.
                    ErrorHelper.raise(error);
                    return null;
            }
        } catch (Throwable thrown) {
            // Rethrowing through sneakyThrow lets the IOException and other checked throwables
            // leave then unwrapped, even though then declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public Object create(DependencyLookup lookup) {
        switch (type) {
            // Cases 12–14 return the lazily created executors held by the registrar's three
            // fields.
            case 12: {
                return ExecutorsRegistrar.a.get();
            }
            case 13: {
                return ExecutorsRegistrar.c.get();
            }
            case 14: {
                return ExecutorsRegistrar.b.get();
            }
            case 15: {
                // reading the field forces ExecutorsRegistrar's static initialization
                LazyValue executor = ExecutorsRegistrar.a;
                return MainExecutor.INSTANCE;
            }
            case 6: {
                Set versions = lookup.getAll(DependencyKey.of(VersionInfo.class));
                // Double-checked creation: a fast unlocked read, then a second read under the
                // class lock, so at most one VersionRegistry is stored.
                VersionRegistry registry = VersionRegistry.instance;
                if (registry != null) return new VersionPublisher(versions, registry);
                // lazily creates the shared registry
                synchronized (VersionRegistry.class) {
                    registry = VersionRegistry.instance;
                    if (registry == null) {
                        registry = new VersionRegistry(0);
                        VersionRegistry.instance = registry;
                    }
                }
                return new VersionPublisher(versions, registry);
            }
        }
        // Every type not matched above, including 28, builds its instance through the
        // installations registrar.
        return FirebaseInstallationsRegistrar.a(lookup);
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable passes unchecked. The RuntimeException return
        // type lets callers write throw sneakyThrow(x) so the compiler sees the path end.
        throw (T) thrown;
    }
}
