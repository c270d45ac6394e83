// Stand-in for the page in the WebView (the device console's page): records every script the app
// evaluates into it, in order, and plays the page's asks for capture resources and for files
// through the app's WebChromeClient, recording what the page was given. ChooserShadow stands in
// for the WebView provider's reading of a file chooser's answer.
package app.velvovia.console;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import app.velvovia.launcher.Rust;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /** "js SCRIPT" for each script evaluated, "page …" for what the page was given. */
    private static final List<String> shown = new ArrayList<>();

    private static void show(String line) {
        synchronized (shown) {
            shown.add(line);
        }
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        show("js " + script);
        // Always "null", whatever the script yields; a real WebView passes the script's result as
        // JSON.
        if (callback != null) {
            callback.onReceiveValue("null");
        }
    }

    /** What the page was shown since the last call. */
    public static List<String> take() {
        synchronized (shown) {
            List<String> out = new ArrayList<>(shown);
            shown.clear();
            return out;
        }
    }

    /** The page asks for capture resources (audio, video, or a full resource name). */
    public static void asks(WebView view, String... what) {
        String[] resources = new String[what.length];
        for (int i = 0; i < what.length; i++) {
            resources[i] = what[i].equals("audio") ? PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    : what[i].equals("video") ? PermissionRequest.RESOURCE_VIDEO_CAPTURE : what[i];
        }
        ShadowWebView page = Shadow.extract(view);
        page.getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(Rust.PAGE_URL);
            }

            @Override
            public String[] getResources() {
                return resources;
            }

            @Override
            public void grant(String[] granted) {
                show("page granted " + String.join(" ", granted));
            }

            @Override
            public void deny() {
                show("page denied");
            }
        });
    }

    /** The page opens its file chooser for that MIME type (empty: any). */
    public static void picks(WebView view, String mime) {
        String type = mime.isEmpty() ? "*/*" : mime;
        ShadowWebView page = Shadow.extract(view);
        page.getWebChromeClient().onShowFileChooser(view, uris -> show("page picked " + (uris == null ? "null" : Arrays.toString(uris))),
                new WebChromeClient.FileChooserParams() {
                    @Override
                    public int getMode() {
                        return MODE_OPEN_MULTIPLE;
                    }

                    @Override
                    public String[] getAcceptTypes() {
                        return new String[] {type};
                    }

                    @Override
                    public boolean isCaptureEnabled() {
                        return false;
                    }

                    @Override
                    public CharSequence getTitle() {
                        return null;
                    }

                    @Override
                    public String getFilenameHint() {
                        return null;
                    }

                    @Override
                    public Intent createIntent() {
                        return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)
                                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                });
    }

    /** The WebView provider's part of the file chooser: the Uris of its answer, null when cancelled. */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ChooserShadow {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            if (resultCode != Activity.RESULT_OK || data == null) return null;
            ClipData files = data.getClipData();
            if (files == null) return data.getData() == null ? null : new Uri[] {data.getData()};
            Uri[] uris = new Uri[files.getItemCount()];
            for (int i = 0; i < uris.length; i++) uris[i] = files.getItemAt(i).getUri();
            return uris;
        }
    }
}
