package ai.alrara.subcast.mobile;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

public final class WryLifecycleObserver implements DefaultLifecycleObserver {
    /**
     * Single shared instance; the class holds no state.
     */
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    /**
     * Every callback but onCreate does nothing; only onCreate calls into Rust.
     */
    @Override
    public final void onStart(LifecycleOwner owner) {
    }

    @Override
    public final void onResume(LifecycleOwner owner) {
    }

    @Override
    public final void onPause(LifecycleOwner owner) {
    }

    @Override
    public final void onStop(LifecycleOwner owner) {
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
    }

    // Notifies the native side once the first activity has been created.
    @Override
    public final void onCreate(LifecycleOwner owner) {
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
