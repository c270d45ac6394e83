/*
 * Holds one light flag for a bars command argument; false until set.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class BarsLightArgs {
    private boolean light;
    public boolean getLight() { return light; }
    public void setLight(boolean v) { this.light = v; }
}
