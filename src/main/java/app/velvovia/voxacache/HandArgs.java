package app.velvovia.voxacache;

import app.tauri.annotation.InvokeArg;

/**
 * A cached file to hand to another app; an empty name keeps the file's own, an empty mime means any.
 */
@InvokeArg
public final class HandArgs {
    /**
     * Empty defaults select the header's fallbacks: the file's own name and any mime.
     */
    private String path = "", name = "", mime = "";
    public String getPath() { return path; } public void setPath(String v) { this.path = v; }
    public String getName() { return name; } public void setName(String v) { this.name = v; }
    public String getMime() { return mime; } public void setMime(String v) { this.mime = v; }
}
