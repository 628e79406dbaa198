/*
 * Wraps overloads that API 33 added: reading the shared stream as a typed Uri, and package info
 * flags that request permissions. They do not exist below API 33.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/** Typed calls that API 33 added. */
public final class Api33Helper {
    public static Uri getStreamExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
    }

    public static PackageManager.PackageInfoFlags permissionFlags() {
        return PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS);
    }
}
