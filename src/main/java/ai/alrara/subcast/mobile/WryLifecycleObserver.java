package ai.alrara.subcast.mobile;

import unnamed.ld;
import unnamed.lq;

public final class WryLifecycleObserver implements ld {
    /**
     * Single shared instance; the class holds no state.
     */
    public static final WryLifecycleObserver INSTANCE = new WryLifecycleObserver();

    /**
     * Callbacks a through e do nothing; only f calls into Rust.
     */
    @Override
    public final void a(lq owner) {
    }

    @Override
    public final void b(lq owner) {
    }

    @Override
    public final void c(lq owner) {
    }

    @Override
    public final void d(lq owner) {
    }

    @Override
    public final void e(lq owner) {
    }

    // Notifies the native side once the first activity has been created.
    @Override
    public final void f(lq owner) {
        Rust.onFirstActivityCreate();
        Rust.onFirstActivityCreateWry();
    }
}
