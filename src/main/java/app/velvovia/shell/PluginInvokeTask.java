/*
 * Runnable that opens one settings screen through VoxaShellPlugin, passing along the Invoke. Mode
 * 0 opens full-screen settings, mode 1 opens notification settings, and any other mode opens app
 * details.
 */
package app.velvovia.shell;

import app.tauri.plugin.Invoke;

public final class PluginInvokeTask implements Runnable {
    public final int mode;
    public final VoxaShellPlugin plugin;
    public final Invoke invoke;

    public PluginInvokeTask(VoxaShellPlugin plugin, Invoke invoke, int mode) {
        this.mode = mode;
        this.plugin = plugin;
        this.invoke = invoke;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            	VoxaShellPlugin.openFullScreenSettings(plugin, invoke);
            	break;
            }
            case 1: {
            	VoxaShellPlugin.openNotificationSettingsPage(plugin, invoke);
            	break;
            }
            // Every mode value other than 0 or 1 lands here, for example 2 or -1.
            default: {
            	VoxaShellPlugin.openAppDetailsSettings(plugin, invoke);
            	break;
            }
        }
    }
}
