package app.velvovia.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;

/** The page's WebView. Scripts run and pages load on its UI thread. */
@SuppressLint("ViewConstructor")
public final class RustWebView extends WebView {
    /**
     * getWebViewId also returns this key.
     */
    public final String key;

    public RustWebView(Context context, String key) {
        super(context);
        this.key = key;
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    public String getWebViewId() {
        return key;
    }

    /** Runs the script in the page; its value goes to Rust under the request id. */
    public void evalScript(int requestId, String script) {
        // View.post queues the script on the view's UI thread, so this method may be called from
        // any thread.
        post(new DeferredRunnable(this, requestId, script, 0));
    }

    public void loadUrlMainThread(String url) {
        // Like evalScript, the load is queued on the UI thread, so it may be requested from any
        // thread.
        post(new WebViewLoader(this, url, 1));
    }

    public void loadHTMLMainThread(String html) {
        post(new WebViewLoader(this, html, 0));
    }
}
