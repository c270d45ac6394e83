/*
 * Runnable that calls one VoxaShellPlugin step on the plugin. Mode 0 calls disarmOverLockIfIdle,
 * mode 1 calls armOverLockOnCall, and any other value calls applyProximityOnCall.
 */
package app.velvovia.shell;

public final class PluginTask implements Runnable {
    public final int mode;
    public final VoxaShellPlugin plugin;

    public PluginTask(VoxaShellPlugin plugin, int mode) {
        this.mode = mode;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            	VoxaShellPlugin.disarmOverLockIfIdle(plugin);
            	break;
            }
            case 1: {
            	VoxaShellPlugin.armOverLockOnCall(plugin);
            	break;
            }
            default: {
            	VoxaShellPlugin.applyProximityOnCall(plugin);
            	break;
            }
        }
    }
}
