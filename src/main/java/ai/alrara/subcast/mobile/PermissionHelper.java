/*
 * Checks permissions two ways. hasPermission reports whether the app's own package info lists a
 * permission as requested. hasAllPermissions reports whether every given permission is currently
 * granted.
 */
package ai.alrara.subcast.mobile;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

import androidx.core.content.ContextCompat;

import unnamed.Api33Helper;

public final class PermissionHelper {
  public static boolean hasPermission(Context context, String permission) {
      String[] requestedPermissions = null;
      try {
          PackageManager pm = context.getPackageManager();
          PackageInfo packageInfo;

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
              // API 33 and up take their flags from Api33Helper; older versions pass
              // GET_PERMISSIONS so that requestedPermissions is filled in.
              packageInfo = pm.getPackageInfo(context.getPackageName(), Api33Helper.permissionFlags());
          } else {
              packageInfo = pm.getPackageInfo(context.getPackageName(),
                      PackageManager.GET_PERMISSIONS);
          }

          if (packageInfo != null) {
              requestedPermissions = packageInfo.requestedPermissions;
          }
      } catch (Exception ignored) {}
      if (requestedPermissions == null || requestedPermissions.length == 0) {
          return false;
      }

      // Requires an exact, case-sensitive string match against a requested permission.
      return Arrays.asList(requestedPermissions).contains(permission);
  }

  public static boolean hasAllPermissions(Context context, String[] permissions) {
      // Stops at the first permission not granted; an empty array returns true.
      for (String permission : permissions) {
          if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
              return false;
          }
      }
      return true;
  }
}
