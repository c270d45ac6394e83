/*
 * Runnable that holds one of two ApkInstallPlugin actions so it can be run later. The constructor
 * used fixes kind, and run casts payload back to the matching type before calling the plugin.
 */
package app.velvovia.apkinstall;

import app.tauri.plugin.Invoke;

// Отложенное действие ApkInstallPlugin: kind 0 — подтверждение установки, иначе — обработка вызова.
public final class DeferredAction implements Runnable {
  public final int kind;
  public final Object payload;
  public final ApkInstallPlugin plugin;

  public DeferredAction(ApkInstallPlugin.PendingConfirm confirm, ApkInstallPlugin plugin) {
    this.kind = 0;
    this.payload = confirm;
    this.plugin = plugin;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0:
        ApkInstallPlugin.showPendingConfirm((ApkInstallPlugin.PendingConfirm) payload, plugin);
        return;
      // Every kind other than 0 is treated as an Invoke; only the two constructors set kind, to 0
      // or 1.
      default:
        {
          Invoke invoke = (Invoke) payload;
          ApkInstallPlugin.handleInvoke(plugin, invoke);
          return;
        }
    }
  }

  public DeferredAction(ApkInstallPlugin plugin, Invoke state) {
    this.kind = 1;
    this.plugin = plugin;
    this.payload = state;
  }
}
