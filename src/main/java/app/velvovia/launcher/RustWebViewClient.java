package app.velvovia.launcher;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Keeps the URL of the page last started, which {@link Ipc} hands to Rust with each message. */
public final class RustWebViewClient extends WebViewClient {
    public String currentUrl = "about:blank";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // This is set when loading starts, not when it finishes, so during a load it already holds
        // the new URL.
        currentUrl = url;
        super.onPageStarted(view, url, favicon);
    }
}
