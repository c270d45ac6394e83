/*
 * Runnable that hands a JSObject payload to VoxaShellPlugin. Mode 0 posts it as a peak, and any
 * other mode posts it as stopped.
 */
package app.velvovia.shell;

import app.tauri.plugin.JSObject;

public final class PluginObjectTask implements Runnable {
    public final int mode;
    public final VoxaShellPlugin plugin;
    public final JSObject payload;

    public PluginObjectTask(VoxaShellPlugin plugin, JSObject payload, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            	VoxaShellPlugin.postPeak(plugin, payload);
            	break;
            }
            default: {
            	VoxaShellPlugin.postStopped(plugin, payload);
            	break;
            }
        }
    }
}
