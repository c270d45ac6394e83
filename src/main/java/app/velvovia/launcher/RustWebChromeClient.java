/*
 * Bridges the WebView's camera, microphone and file requests to the activity-result API. Each
 * request starts either a system permission dialog or a chooser activity, and leaves a one-shot
 * listener in a public field for the result to be handed to. Both launchers get a result callback
 * built with this client and an index: 0 for permissions, 1 for activities. One listener of each
 * kind is held at a time, so a newer request overwrites an older, unanswered one.
 */
package app.velvovia.launcher;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/** Page permission requests (camera, microphone) and the page's file chooser. */
public final class RustWebChromeClient extends WebChromeClient {
    public interface PermissionListener {
        void onResult(boolean granted);
    }

    public interface ActivityResultListener {
        void onResult(ActivityResult result);
    }

    private final ComponentActivity activity;
    /**
     * Set by onPermissionRequest for the pending dialog. It decides the whole WebView request at
     * once.
     */
    public PermissionListener permissionListener;
    /**
     * Set by onShowFileChooser. It forwards the chooser's result to the page's file callback.
     */
    public ActivityResultListener activityResultListener;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<android.content.Intent> activityLauncher;

    /** Must be built before the activity starts, since it registers its result launchers. */
    public RustWebChromeClient(ComponentActivity activity) {
        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), new WebChromeResultCallback(this, 0));
        activityLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new WebChromeResultCallback(this, 1));
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        List<String> wanted = new ArrayList<>();
        for (String resource : request.getResources()) {
            // Only video and audio capture map to permissions; other resources add none. If
            // nothing maps, missing stays empty and every requested resource is granted below
            // without a dialog.
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) wanted.add(Manifest.permission.CAMERA);
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) wanted.add(Manifest.permission.RECORD_AUDIO);
        }
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            // Permissions already held are left out, so the dialog asks only for what is lacking.
            // For example, a camera-plus-microphone request with the camera already granted asks
            // for RECORD_AUDIO alone.
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            request.grant(request.getResources());
            return;
        }
        // A single boolean decides the request: every requested resource is granted, or the whole
        // request is denied.
        permissionListener = granted -> {
            if (granted) request.grant(request.getResources());
            else request.deny();
        };
        permissionLauncher.launch(missing.toArray(new String[0]));
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        // parseResult turns the result code and data into the chosen URIs, or null on cancel.
        // Either way the page's callback receives a value for this chooser.
        activityResultListener = result ->
                filePathCallback.onReceiveValue(FileChooserParams.parseResult(result.getResultCode(), result.getData()));
        activityLauncher.launch(params.createIntent());
        // Returning true tells the WebView this client has taken the chooser and will answer
        // filePathCallback itself.
        return true;
    }
}
