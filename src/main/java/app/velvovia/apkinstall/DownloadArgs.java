/*
 * Arguments of a download call: a source url, a destination path and an onStep Channel. Each
 * getter throws an uninitialized-property error while its field is null, and each setter rejects
 * null, so all three values are required.
 */
package app.velvovia.apkinstall;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

@InvokeArg
public final class DownloadArgs {
    /**
     * The fields are public, so a write that bypasses the setters can still leave one null; that
     * only surfaces when the matching getter is called.
     */
    public Channel onStep;
    public String path;
    public String url;

    public final Channel getOnStep() {
        Channel channel = this.onStep;
        if (channel != null) {
            return channel;
        }
        Intrinsics.throwUninitializedPropertyAccessException("onStep");
        throw null;
    }

    public final String getPath() {
        String str = this.path;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("path");
        throw null;
    }

    public final String getUrl() {
        String str = this.url;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("url");
        throw null;
    }

    public final void setOnStep(Channel channel) {
        Intrinsics.checkNotNullParameter(channel, "<set-?>");
        this.onStep = channel;
    }

    public final void setPath(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.path = str;
    }

    public final void setUrl(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.url = str;
    }
}
