/*
 * Wraps a callback as a cancellation handler that forwards the cause to it, and debug-prints as
 * the wrapped callback's simple class name plus this wrapper's hex address.
 */
package kotlinx.coroutines;

import unnamed.ThrowableCallback;

public interface CancelHandler extends NotCompleted {
    final class UserSupplied implements CancelHandler {
        private final ThrowableCallback handler;
        public UserSupplied(ThrowableCallback handler) {
            this.handler = handler;
        }
        public void invoke(Throwable cause) {
            handler.invoke(cause);
        }

        @Override
        public String toString() {
            return "CancelHandler.UserSupplied[" + DebugStringsKt.getClassSimpleName(this.handler) + "@" + DebugStringsKt.getHexAddress(this) + "]";
        }
    }

    void invoke(Throwable cause);
}
