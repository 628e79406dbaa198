package ai.alrara.subcast.mobile;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static void joinSegments(String... strings) {
            if (strings.length != 0) {
                TextUtils.join("/", strings);
            }
        }
    }
}
