// Stand-in for the page in the WebView (the device console's page): records every script the app
// evaluates into it, in order.
package app.velvovia.console;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    private static final List<String> scripts = new ArrayList<>();

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        synchronized (scripts) {
            scripts.add(script);
        }
        if (callback != null) {
            callback.onReceiveValue("null");
        }
    }

    /** The scripts evaluated since the last call. */
    public static List<String> take() {
        synchronized (scripts) {
            List<String> out = new ArrayList<>(scripts);
            scripts.clear();
            return out;
        }
    }
}
