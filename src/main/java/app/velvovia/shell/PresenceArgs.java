/*
 * Holds one on flag for a presence command; false until set.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class PresenceArgs {
    private boolean on;
    public boolean getOn() { return on; }
    public void setOn(boolean v) { this.on = v; }
}
