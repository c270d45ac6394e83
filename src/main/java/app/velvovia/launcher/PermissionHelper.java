package app.velvovia.launcher;

import android.content.Context;

import checks.NullChecks;
import compat.PermissionChecks;

public final class PermissionHelper {
    /**
     * Stops at the first permission not granted. An empty array returns true, and then a null
     * context is never checked.
     */
    public static boolean hasPermissions(Context context, String[] strArr) {
        for (String str : strArr) {
            NullChecks.checkNotNull(context);
            if (PermissionChecks.checkSelfPermission(context, str) != 0) {
                return false;
            }
        }
        return true;
    }
}
