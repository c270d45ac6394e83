/*
 * Holds a url, file name and MIME type for a save command; each starts as an empty string rather
 * than null.
 */
package app.velvovia.shell;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class SaveArgs {
    private String url = "", name = "", mime = "";
    public String getUrl() { return url; } public void setUrl(String v) { this.url = v; }
    public String getName() { return name; } public void setName(String v) { this.name = v; }
    public String getMime() { return mime; } public void setMime(String v) { this.mime = v; }
}
