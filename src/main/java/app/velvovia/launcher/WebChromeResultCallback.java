/*
 * Receives results launched for a RustWebChromeClient and passes each one to whichever listener
 * the client holds at delivery time. Kind 0 expects a permission map and reduces it to one
 * boolean; any other kind expects an ActivityResult. If the matching listener is null when the
 * result arrives, the result is dropped.
 */
package app.velvovia.launcher;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

/** Колбеки результатов для `RustWebChromeClient`.
 *  [kind] различает: 0 — разрешения, иначе — результат активити. */
public final class WebChromeResultCallback implements ActivityResultCallback {
    public final int kind;
    public final RustWebChromeClient client;

    public WebChromeResultCallback(RustWebChromeClient client, int kind) {
        this.kind = kind;
        this.client = client;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (kind) {
            case 0: {
                Map isGranted = (Map) obj;
                if (client.permissionListener != null) {
                    // Starts as granted and turns false on any denied entry, so an empty map
                    // reports granted, while {CAMERA=true, RECORD_AUDIO=false} reports false.
                    boolean granted = true;
                    for (Map.Entry entry : (Set<Map.Entry>) isGranted.entrySet()) {
                        if (!(Boolean) entry.getValue()) {
                            granted = false;
                        }
                    }
                    RustWebChromeClient.PermissionListener permissionListener = client.permissionListener;
                    Objects.requireNonNull(permissionListener);
                    permissionListener.onResult(granted);
                }
                break;
            }
            default: {
                ActivityResult result = (ActivityResult) obj;
                RustWebChromeClient.ActivityResultListener activityResultListener = client.activityResultListener;
                if (activityResultListener != null) {
                    activityResultListener.onResult(result);
                }
                break;
            }
        }
    }
}
