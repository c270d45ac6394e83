// Stand-in for Tauri's Android library (not served): the base of a native plugin. It keeps the page's
// event listeners (registerListener/removeListener) and its permission requests.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.tauri.PermissionState;
import app.tauri.annotation.Command;
import app.tauri.annotation.InvokeArg;
import app.tauri.annotation.Permission;
import app.tauri.annotation.TauriPlugin;

public abstract class Plugin {
    private static int nextRequestCode = 9000;

    private final Activity activity;
    private final Map<String, List<Channel>> listeners = new HashMap<>();
    private final Map<Integer, Object[]> pendingPermissions = new HashMap<>();
    private final Set<String> asked = new HashSet<>();

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    public void load(WebView webView) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void trigger(String event, JSObject data) {
        List<Channel> handlers;
        synchronized (listeners) {
            handlers = new ArrayList<>(listeners.getOrDefault(event, new ArrayList<>()));
        }
        for (Channel handler : handlers) {
            handler.send(data);
        }
    }

    public boolean hasListener(String event) {
        synchronized (listeners) {
            List<Channel> handlers = listeners.get(event);
            return handlers != null && !handlers.isEmpty();
        }
    }

    @InvokeArg
    public static final class ListenerArgs {
        public String event = "";
        public Channel handler;
        public long channelId;
    }

    @Command
    public void registerListener(Invoke invoke) {
        ListenerArgs args = invoke.parseArgs(ListenerArgs.class);
        synchronized (listeners) {
            listeners.computeIfAbsent(args.event, k -> new ArrayList<>()).add(args.handler);
        }
        invoke.resolve();
    }

    @Command
    public void removeListener(Invoke invoke) {
        ListenerArgs args = invoke.parseArgs(ListenerArgs.class);
        synchronized (listeners) {
            List<Channel> handlers = listeners.get(args.event);
            if (handlers != null) {
                handlers.removeIf(c -> c.getId() == args.channelId);
            }
        }
        invoke.resolve();
    }

    private String[] permissionsOf(String alias) {
        TauriPlugin plugin = getClass().getAnnotation(TauriPlugin.class);
        if (plugin != null) {
            for (Permission permission : plugin.permissions()) {
                if (permission.alias().equals(alias)) {
                    return permission.strings();
                }
            }
        }
        throw new IllegalArgumentException("unknown permission alias " + alias);
    }

    public PermissionState getPermissionState(String alias) {
        for (String permission : permissionsOf(alias)) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return asked.contains(alias) ? PermissionState.DENIED : PermissionState.PROMPT;
            }
        }
        return PermissionState.GRANTED;
    }

    /** Asks Android for the alias's permissions; the answer calls the named method with the invoke. */
    public void requestPermissionForAlias(String alias, Invoke invoke, String callbackName) {
        int code;
        synchronized (Plugin.class) {
            code = nextRequestCode++;
        }
        pendingPermissions.put(code, new Object[] {alias, invoke, callbackName});
        ActivityCompat.requestPermissions(activity, permissionsOf(alias), code);
    }

    /** True when the request was this plugin's. */
    public boolean onRequestPermissionsResult(int requestCode) {
        Object[] pending = pendingPermissions.remove(requestCode);
        if (pending == null) {
            return false;
        }
        asked.add((String) pending[0]);
        Invoke invoke = (Invoke) pending[1];
        try {
            Method callback = getClass().getMethod((String) pending[2], Invoke.class);
            callback.invoke(this, invoke);
        } catch (ReflectiveOperationException e) {
            invoke.reject(String.valueOf(e.getCause() != null ? e.getCause() : e), null);
        }
        return true;
    }
}
