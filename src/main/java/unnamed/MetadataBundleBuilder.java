package unnamed;

import android.view.View;

import java.util.regex.Matcher;

/** Holds one value: a regex match, a view or an IPC message listener. */
public final class MetadataBundleBuilder {
    public final Object value;

    public MetadataBundleBuilder(Matcher matcher, CharSequence input) {
        this.value = matcher;
    }

    public MetadataBundleBuilder(View view) {
        this.value = view;
    }

    public MetadataBundleBuilder(int kind, IpcMessageListener listener) {
        this.value = listener;
    }
}
