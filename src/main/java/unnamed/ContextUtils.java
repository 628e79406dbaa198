package unnamed;

import android.content.Context;
import android.os.Process;

public final class ContextUtils {
    /** Whether this process holds the permission. */
    public static int checkPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
