/*
 * Holds the arguments of the Tauri command that shows an incoming call: channel, caller id, name
 * and avatar. Each starts as an empty string, and together they mirror the channel_id, from_id,
 * from_name and from_avatar keys that showCall reads from FCM data.
 */
package app.velvovia.push;

import app.tauri.annotation.InvokeArg;

/**
 * Аргументы команды показа входящего звонка.
 */
@InvokeArg
public final class ShowCallArgs {
    private String channelId = "";
    private String fromId = "";
    private String fromName = "";
    private String fromAvatar = "";

    public final String getChannelId() {
        return this.channelId;
    }

    public final void setChannelId(String str) {
        this.channelId = str;
    }

    public final String getFromId() {
        return this.fromId;
    }

    public final void setFromId(String str) {
        this.fromId = str;
    }

    public final String getFromName() {
        return this.fromName;
    }

    public final void setFromName(String str) {
        this.fromName = str;
    }

    public final String getFromAvatar() {
        return this.fromAvatar;
    }

    public final void setFromAvatar(String str) {
        this.fromAvatar = str;
    }
}
