/*
 * Runnable that reports a system UI change over the host plugin's method channel, sending a single
 * Boolean argument derived from the stored flags.
 */
package unnamed;

import android.view.View;

import java.util.Arrays;

public final class SystemUiChangeTask implements Runnable {
    public final ChromeHost host;
    public final int flags;

    public SystemUiChangeTask(ChromeHost host, int flags) {
        this.host = host;
        this.flags = flags;
    }

    @Override
    public final void run() {
        // SYSTEM_UI_FLAG_FULLSCREEN (4) clear sends TRUE; set sends FALSE, e.g. flags 6 sends FALSE
        // and flags 2 sends TRUE.
        if ((this.flags & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            host.plugin.channel.methodChannel.invoke("SystemChrome.systemUIChange", Arrays.asList(Boolean.TRUE), null);
        } else {
            host.plugin.channel.methodChannel.invoke("SystemChrome.systemUIChange", Arrays.asList(Boolean.FALSE), null);
        }
    }
}
