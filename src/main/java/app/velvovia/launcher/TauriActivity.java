/*
 * Runs the platform's handling first in every callback and then hands the event to the plugin
 * manager. onCreate wires everything before Rust starts: the WebView, a client that records page
 * URLs, the chrome client and a JavaScript bridge. The bridge is registered under the name ipc and
 * is given that same client.
 */
package app.velvovia.launcher;

import android.content.Intent;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

import app.tauri.plugin.PluginManager;

/** Hosts the page: builds its WebView, hands it to Rust, and passes lifecycle events to the plugins. */
public abstract class TauriActivity extends ComponentActivity {
    public final PluginManager pluginManager = new PluginManager();
    protected RustWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new RustWebView(this, "main");
        RustWebViewClient client = new RustWebViewClient();
        webView.setWebViewClient(client);
        // Built here in onCreate because its constructor registers activity-result launchers.
        // Registering later in the lifecycle would throw.
        webView.setWebChromeClient(new RustWebChromeClient(this));
        // The bridge shares the client instance so it reads the URL that this WebView's client
        // records. The page sees the bridge as window.ipc.
        webView.addJavascriptInterface(new Ipc(webView, client), "ipc");
        setContentView(webView);
        // Comes last, so Rust receives a WebView whose clients and bridge are already in place.
        Rust.start(this, webView);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        pluginManager.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        pluginManager.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pluginManager.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        pluginManager.onDestroy();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the request code reaches the plugins, not the permissions or their results.
        pluginManager.onRequestPermissionsResult(requestCode);
    }
}
