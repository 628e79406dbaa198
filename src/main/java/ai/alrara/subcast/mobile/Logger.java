/*
 * Joins any number of segments with "/" and returns an empty string when none are given.
 */
package ai.alrara.subcast.mobile;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static String joinSegments(String... strings) {
            if (strings.length != 0) {
                return TextUtils.join("/", strings);
            }
            return "";
        }
    }
}
