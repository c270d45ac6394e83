package app.velvovia.voxacache;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

/**
 * An https url into dst inside the cache; maxBytes 0 means no limit. Progress goes to onStep.
 */
@InvokeArg
public final class DownloadArgs {
    private String url = "";
    private String dst = "";
    /**
     * Zero by default, which the header defines as no limit.
     */
    private long maxBytes;
    /**
     * No default, so this stays null when the payload carries no channel.
     */
    private Channel onStep;
    public String getUrl() { return url; } public void setUrl(String v) { this.url = v; }
    public String getDst() { return dst; } public void setDst(String v) { this.dst = v; }
    public long getMaxBytes() { return maxBytes; } public void setMaxBytes(long v) { this.maxBytes = v; }
    public Channel getOnStep() { return onStep; } public void setOnStep(Channel v) { this.onStep = v; }
}
