/*
 * Bridges messages from the web page to native code: JavaScript calls postMessage, which forwards
 * the text with the view's id and the client's current URL to Rust.ipc.
 */
package app.velvovia.launcher;

import android.webkit.JavascriptInterface;

import kotlin.jvm.internal.Intrinsics;

public final class Ipc {
    public final RustWebView webView;
    public final RustWebViewClient webViewClient;

    public Ipc(RustWebView rustWebView, RustWebViewClient rustWebViewClient) {
        Intrinsics.checkNotNullParameter(rustWebView, "webView");
        Intrinsics.checkNotNullParameter(rustWebViewClient, "webViewClient");
        this.webView = rustWebView;
        this.webViewClient = rustWebViewClient;
    }

    @JavascriptInterface
    public final void postMessage(String message) {
        // Null messages are dropped without any native call.
        if (message != null) {
            Rust.ipc(this.webView.getWebViewId(), this.webViewClient.currentUrl, message);
        }
    }
}
