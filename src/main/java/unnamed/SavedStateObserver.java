/*
 * Lifecycle observer whose behaviour is chosen by kind, with payload cast to a different type in
 * each case. Kind 0 reads the class names saved under the restarter key and reflectively
 * instantiates the first one, handing it the owner. Kind 1 has each lifecycle adapter handle the
 * event, first without and then with the onAny flag. Any other kind merges restored state into a
 * handles holder. Kind 0 and the default branch both expect ON_CREATE
 * and remove themselves from the source lifecycle before consuming restored state, so their work
 * does not repeat on later events.
 */
package unnamed;

import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public final class SavedStateObserver implements StateObserver {
    // Selects which of the three observer behaviours this instance performs.
    public final int kind;
    /**
     * Kind 0 casts this to RegistryOwner and also to StoreOwner, kind 1 to a LifecycleAdapter
     * array, and any other kind to HandlesProvider.
     */
    public final Object payload;

    public SavedStateObserver(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void onStateChanged(LifecycleProvider source, LifecycleEvent event) {
        switch (this.kind) {
            case 0:
                final RegistryOwner owner = (RegistryOwner) payload;
                if (event != LifecycleEvent.ON_CREATE) {
                    throw new AssertionError("Next event must be ON_CREATE");
                }
                // Detaching before consuming the restored bundle keeps later lifecycle events from
                // running this branch again.
                source.getLifecycle().removeObserver(this);
                Bundle args = owner.getSavedStateRegistry().consumeRestoredState("androidx.savedstate.Restarter");
                // With no bundle stored under the restarter key there is nothing to recreate.
                if (args == null) return;
                ArrayList<String> elements = args.getStringArrayList("classes_to_restore");
                if (elements == null) {
                    RegistrarCallbacks.throwIllegalState("SavedState with restored state for the component \"androidx.savedstate.Restarter\" must contain list of strings by the key \"classes_to_restore\"");
                    return;
                }
                // Only the first class name in the list is handled here; an empty list returns
                // without doing anything.
                if (elements.size() > 0) {
                    String className = elements.get(0);
                    Class<? extends RecreatableComponent> target;
                    try {
                        // Passing false loads the class without running its static initialisers,
                        // using this class's own loader. asSubclass then throws ClassCastException
                        // if the class is not a RecreatableComponent.
                        target = Class.forName(className, false, SavedStateObserver.class.getClassLoader())
                                .asSubclass(RecreatableComponent.class);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException("Class " + className + " wasn't found", e);
                    }
                    Constructor<?> ctor;
                    try {
                        ctor = target.getDeclaredConstructor();
                    } catch (NoSuchMethodException e) {
                        throw new IllegalStateException("Class " + target.getSimpleName()
                                + " must have default constructor in order to be automatically recreated", e);
                    }
                    // Lets the no-argument constructor be called even when it is not public.
                    ctor.setAccessible(true);
                    RecreatableComponent instance;
                    try {
                        instance = (RecreatableComponent) ctor.newInstance();
                    } catch (Exception e) {
                        throw new RuntimeException("Failed to instantiate " + className, e);
                    }
                    ObjectStore store = ((StoreOwner) owner).getStore();
                    store.getClass();
                    instance.onRecreated(owner);
                }
                return;

            case 1:
                LifecycleAdapter[] adapters = (LifecycleAdapter[]) payload;
                for (LifecycleAdapter adapter : adapters) {
                    adapter.handleEvent(source, event, false);
                }
                for (LifecycleAdapter adapter : adapters) {
                    adapter.handleEvent(source, event, true);
                }
                return;

            default:
                if (event != LifecycleEvent.ON_CREATE) {
                    RegistrarCallbacks.throwIllegalStateWith(event, "Next event must be ON_CREATE, it was ");
                } else {
                    source.getLifecycle().removeObserver(this);
                    HandlesProvider holder = (HandlesProvider) payload;
                    // The restored flag makes this merge happen at most once per holder, even if
                    // another observer instance is attached.
                    if (!holder.restored) {
                        Bundle restored = holder.registry.consumeRestoredState("androidx.lifecycle.internal.SavedStateHandlesProvider");
                        // Builds an empty bundle from a zero-length pair array. The previous
                        // restoredState is copied in first and the consumed bundle second, so on
                        // duplicate keys the consumed values overwrite the earlier ones.
                        Bundle merged = ReminderScheduler.toBundle(new NamedValue[0]);
                        Bundle prev = holder.restoredState;
                        if (prev != null) {
                            merged.putAll(prev);
                        }
                        if (restored != null) {
                            merged.putAll(restored);
                        }
                        holder.restoredState = merged;
                        holder.restored = true;
                        // Creates the view model on first use.
                        holder.viewModel.getValue();
                    }
                }
        }
    }
}
