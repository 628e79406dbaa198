package unnamed;

import kotlin.text.StringsKt;

public final class StringHelpers {
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }
}
