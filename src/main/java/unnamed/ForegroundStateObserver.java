/*
 * Lifecycle observer that mirrors start and stop into the tracker's started flag: ON_START sets
 * it, ON_STOP clears it, and other events leave it unchanged.
 */
package unnamed;

public final class ForegroundStateObserver implements StateObserver {
    public final ForegroundTracker target;

    public ForegroundStateObserver(ForegroundTracker target) {
        this.target = target;
    }

    @Override
    public final void onStateChanged(LifecycleProvider source, LifecycleEvent event) {
        if (event == LifecycleEvent.ON_START) {
            this.target.started = true;
        } else if (event == LifecycleEvent.ON_STOP) {
            this.target.started = false;
        }
    }
}
