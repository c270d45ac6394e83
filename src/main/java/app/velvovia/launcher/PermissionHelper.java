/*
 * Reports whether every listed permission is granted to the given context.
 */
package app.velvovia.launcher;

import android.content.Context;
import android.content.pm.PackageManager;

import kotlin.jvm.internal.Intrinsics;
import androidx.core.content.ContextCompat;

public final class PermissionHelper {
    public static boolean hasPermissions(Context context, String[] permissions) {
        // Stops at the first permission not granted; an empty array yields true.
        for (String permission : permissions) {
            Intrinsics.checkNotNull(context);
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
