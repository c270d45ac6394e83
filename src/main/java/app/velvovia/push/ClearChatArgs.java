/*
 * Carries a single channelId argument for an @InvokeArg command through its setter; before any set
 * it holds an empty string.
 */
package app.velvovia.push;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class ClearChatArgs {
    private String channelId = "";

    public final String getChannelId() {
        return this.channelId;
    }

    public final void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
