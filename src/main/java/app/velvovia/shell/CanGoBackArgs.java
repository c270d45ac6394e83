/*
 * Holds the single boolean that a plugin command takes as its argument.
 */
package app.velvovia.shell;
import app.tauri.annotation.InvokeArg;
@InvokeArg
public final class CanGoBackArgs {
    private boolean value;
    public boolean getValue() { return value; }
    public void setValue(boolean v) { this.value = v; }
}
