/*
 * An activity base whose back press first goes to a BackDispatcher, created on first use, and
 * reaches the platform only when no enabled callback takes it.
 */
package unnamed;

import androidx.core.app.ComponentActivity;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class ActivityRef extends ComponentActivity {
    public final Lazy<BackDispatcher> backDispatcherHolder = LazyKt.lazy(BackDispatcher::new);

    @Override // android.app.Activity
    public void onBackPressed() {
        if (!backDispatcherHolder.getValue().handleBack()) {
            super.onBackPressed();
        }
    }
}
