// Stand-in for Tauri's Android library (not served): holds the loaded plugins by name, runs their
// commands by name, and hands them the activity's lifecycle.
package app.tauri.plugin;

import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.tauri.annotation.Command;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();

    public void load(WebView webView, String name, Plugin plugin) {
        plugins.put(name, plugin);
        plugin.load(webView);
    }

    public Map<String, Plugin> getPlugins() {
        return plugins;
    }

    public void runCommand(String pluginName, String command, Invoke invoke) {
        Plugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            invoke.reject("plugin " + pluginName + " not found", null);
            return;
        }
        Method method;
        try {
            method = plugin.getClass().getMethod(command, Invoke.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null || !method.isAnnotationPresent(Command.class)) {
            invoke.reject("command " + command + " not found", null);
            return;
        }
        try {
            method.invoke(plugin, invoke);
        } catch (InvocationTargetException e) {
            invoke.reject(String.valueOf(e.getCause().getMessage()), null);
        } catch (IllegalAccessException e) {
            invoke.reject(e.toString(), null);
        }
    }

    private List<Plugin> all() {
        return new ArrayList<>(plugins.values());
    }

    public void onNewIntent(Intent intent) {
        for (Plugin p : all()) p.onNewIntent(intent);
    }

    public void onResume() {
        for (Plugin p : all()) p.onResume();
    }

    public void onPause() {
        for (Plugin p : all()) p.onPause();
    }

    public void onDestroy() {
        for (Plugin p : all()) p.onDestroy();
    }

    public void onRequestPermissionsResult(int requestCode) {
        for (Plugin p : all()) {
            if (p.onRequestPermissionsResult(requestCode)) return;
        }
    }
}
