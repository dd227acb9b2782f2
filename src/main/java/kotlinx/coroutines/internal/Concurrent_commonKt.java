/*
 * Accessors for an AtomicReference, plus a loop that repeatedly passes the reference and its
 * freshly read value to an updater.
 */
package kotlinx.coroutines.internal;

import java.util.concurrent.atomic.AtomicReference;

import unnamed.StateUpdater;

public final class Concurrent_commonKt {
    public static final <T>  T getValue(AtomicReference<T> ref) {
        return ref.get();
    }

    public static void getValue$annotations(AtomicReference<?> receiver$0) {

    }

    public static final <T>  void setValue(AtomicReference<T> ref, T value) {
        ref.set(value);
    }

    public static final <T>  void loop(AtomicReference<T> ref, StateUpdater action) {
        // The loop has no exit condition, so control leaves only through an exception thrown by
        // the action.
        while (true) {
            action.invoke(ref, getValue(ref));
        }
    }
}
