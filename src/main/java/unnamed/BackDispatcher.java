package unnamed;

import androidx.lifecycle.LifecycleOwner;

import java.util.ArrayList;
import java.util.List;

/** Back goes to the latest enabled callback. */
public final class BackDispatcher {
    private final List<BackCallback> callbacks = new ArrayList<>();

    public void register(LifecycleOwner owner, BackCallback callback) {
        callbacks.add(callback);
    }

    /** Returns false when no callback took the back press. */
    public boolean handleBack() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            if (callbacks.get(i).enabled) {
                callbacks.get(i).handleBack();
                return true;
            }
        }
        return false;
    }
}
