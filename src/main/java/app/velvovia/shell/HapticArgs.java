/*
 * Holds the haptic kind name for a command; it starts as tap.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class HapticArgs {
    private String kind = "tap";
    public String getKind() { return kind; }
    public void setKind(String v) { this.kind = v; }
}
