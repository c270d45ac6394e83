/*
 * Runnable whose job depends on constructor argument order. (plugin, value) sets mode 0 and calls
 * VoxaShellPlugin.finishEndCall. (value, plugin) sets mode 1 and calls setScreenAwakeFlag. The
 * boolean is passed through unchanged in both cases.
 */
package app.velvovia.shell;

public final class PluginFlagTask implements Runnable {
    public final int mode;
    public final boolean flag;
    public final VoxaShellPlugin plugin;

    public PluginFlagTask(VoxaShellPlugin plugin, boolean value) {
        this.mode = 0;
        this.plugin = plugin;
        this.flag = value;
    }

    public PluginFlagTask(boolean value, VoxaShellPlugin plugin) {
        this.mode = 1;
        this.flag = value;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
            	VoxaShellPlugin.finishEndCall(plugin, flag);
            	break;
            }
            default: {
            	VoxaShellPlugin.setScreenAwakeFlag(plugin, flag);
            	break;
            }
        }
    }
}
