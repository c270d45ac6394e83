// Stand-in for the app's Rust core (not buildable here). It registers the five plugins, takes the
// page's ipc.postMessage('{"cmd":"plugin:NAME|COMMAND","callback":N,"error":M,"payload":{...}}'),
// runs the command, and answers by evaluating window['_N'](result) / window['_M'](error) in the page.
package app.velvovia.launcher;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.atomic.AtomicInteger;

import app.tauri.clipboard.ClipboardPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.PluginManager;
import app.velvovia.apkinstall.ApkInstallPlugin;
import app.velvovia.push.VoxaPushPlugin;
import app.velvovia.shell.VoxaShellPlugin;
import app.velvovia.voxacache.VoxaCachePlugin;

public final class Rust {
    /** The page the app loads; nothing serves it here, the console plays it. */
    public static final String PAGE_URL = "https://tauri.localhost/";

    private static final AtomicInteger evalIds = new AtomicInteger();
    private static volatile RustWebView view;
    private static volatile PluginManager plugins;

    private Rust() {
    }

    public static void start(TauriActivity activity, RustWebView webView) {
        view = webView;
        plugins = activity.pluginManager;
        plugins.load(webView, "voxa-shell", new VoxaShellPlugin(activity));
        plugins.load(webView, "voxa-push", new VoxaPushPlugin(activity));
        plugins.load(webView, "apk-install", new ApkInstallPlugin(activity));
        plugins.load(webView, "voxa-cache", new VoxaCachePlugin(activity));
        plugins.load(webView, "clipboard-manager", new ClipboardPlugin(activity));
        webView.loadUrlMainThread(PAGE_URL);
    }

    public static void ipc(String webViewId, String url, String message) {
        JSONObject msg;
        try {
            msg = new JSONObject(message);
        } catch (JSONException e) {
            Log.w("Rust", "ipc: not JSON: " + message);
            return;
        }
        String cmd = msg.optString("cmd");
        JSONObject payload = msg.optJSONObject("payload");
        Invoke invoke;
        try {
            invoke = new Invoke(msg.getLong("callback"), msg.getLong("error"),
                    new JSObject(payload == null ? "{}" : payload.toString()));
        } catch (JSONException e) {
            Log.w("Rust", "ipc: no callback ids: " + message);
            return;
        }
        int bar = cmd.indexOf('|');
        if (!cmd.startsWith("plugin:") || bar < 0) {
            invoke.reject("command " + cmd + " not found", null);
            return;
        }
        plugins.runCommand(cmd.substring("plugin:".length(), bar), cmd.substring(bar + 1), invoke);
    }

    public static void onEval(String key, int requestId, String result) {
        Log.d("Rust", "eval " + key + "#" + requestId + " = " + result);
    }

    /** Calls the page's callback window['_id'] with the value (null for none). */
    public static void callPage(long callbackId, Object value) {
        RustWebView webView = view;
        if (webView == null) {
            return;
        }
        String arg = value == null ? "null" : value instanceof String ? JSONObject.quote((String) value) : value.toString();
        webView.evalScript(evalIds.incrementAndGet(), "window['_" + callbackId + "'](" + arg + ")");
    }
}
