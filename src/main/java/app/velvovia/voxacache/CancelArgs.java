package app.velvovia.voxacache;

import app.tauri.annotation.InvokeArg;

/**
 * The destination of the download to stop.
 */
@InvokeArg
public final class CancelArgs {
    /**
     * Starts empty, so an unset dst reads as an empty string, not null.
     */
    private String dst = "";
    public String getDst() { return dst; }
    public void setDst(String v) { this.dst = v; }
}
