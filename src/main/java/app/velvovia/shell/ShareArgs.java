/*
 * Holds the text and title for a share command; both start as empty strings rather than null.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ShareArgs {
    private String text = "";
    private String title = "";
    public String getText() { return text; } public void setText(String v) { this.text = v; }
    public String getTitle() { return title; } public void setTitle(String v) { this.title = v; }
}
