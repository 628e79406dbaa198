package unnamed;

import android.app.Activity;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class ActivityRef extends Activity implements lq {
    public final Lazy<BackDispatcher> backDispatcherHolder = LazyKt.lazy(BackDispatcher::new);

    @Override // android.app.Activity
    public void onBackPressed() {
        if (!backDispatcherHolder.getValue().handleBack()) {
            super.onBackPressed();
        }
    }
}
