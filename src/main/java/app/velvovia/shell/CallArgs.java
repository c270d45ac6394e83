/*
 * Holds a muted flag and a text string for a call command; muted starts false and text starts
 * empty rather than null.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class CallArgs {
    private boolean muted;
    private String text = "";
    public boolean getMuted() { return muted; }
    public void setMuted(boolean v) { this.muted = v; }
    public String getText() { return text; }
    public void setText(String v) { this.text = v; }
}
