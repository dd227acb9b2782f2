/*
 * Contract for attaching a message listener and for registering one together with a context and
 * config.
 */
package unnamed;

import android.content.Context;

public interface MessageDispatcher {
    void setListener(MessageListener listener);
    void register(Context context, DispatcherConfig config, MessageListener listener);
}
