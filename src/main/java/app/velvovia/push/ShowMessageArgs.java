/*
 * Holds the arguments of the Tauri command that shows a message notification, with the same fields
 * that showMessage reads from FCM data. Every string starts empty except kind, which starts as
 * "dm", and silent starts false.
 */
package app.velvovia.push;

import app.tauri.annotation.InvokeArg;

/** Аргументы команды показа сообщения. */
@InvokeArg
public final class ShowMessageArgs {
    /**
     * Mirrors channel_id; showMessage skips any message whose channel or body is empty.
     */
    private String channelId = "";
    private String serverId = "";
    private String messageId = "";
    /**
     * Same default that showMessage uses when the kind key is absent, and equal to
     * VoxaMessagingService.CHANNEL.
     */
    private String kind = "dm";
    private String title = "";
    private String authorId = "";
    private String authorName = "";
    private String authorAvatar = "";
    private String body = "";
    /**
     * Kept as text here, while the FCM path converts sent_at through
     * MessageNotifier.Companion.parseIso.
     */
    private String sentAt = "";
    /**
     * Starts false, which is the value showMessage always passes.
     */
    private boolean silent;

    public ShowMessageArgs() {
    }

    public final String getChannelId() {
        return this.channelId;
    }

    public final void setChannelId(String str) {
        this.channelId = str;
    }

    public final String getServerId() {
        return this.serverId;
    }

    public final void setServerId(String str) {
        this.serverId = str;
    }

    public final String getMessageId() {
        return this.messageId;
    }

    public final void setMessageId(String str) {
        this.messageId = str;
    }

    public final String getKind() {
        return this.kind;
    }

    public final void setKind(String str) {
        this.kind = str;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String str) {
        this.title = str;
    }

    public final String getAuthorId() {
        return this.authorId;
    }

    public final void setAuthorId(String str) {
        this.authorId = str;
    }

    public final String getAuthorName() {
        return this.authorName;
    }

    public final void setAuthorName(String str) {
        this.authorName = str;
    }

    public final String getAuthorAvatar() {
        return this.authorAvatar;
    }

    public final void setAuthorAvatar(String str) {
        this.authorAvatar = str;
    }

    public final String getBody() {
        return this.body;
    }

    public final void setBody(String str) {
        this.body = str;
    }

    public final String getSentAt() {
        return this.sentAt;
    }

    public final void setSentAt(String str) {
        this.sentAt = str;
    }

    public final boolean getSilent() {
        return this.silent;
    }

    public final void setSilent(boolean z) {
        this.silent = z;
    }
}
