/*
 * Arguments of an install call: a file path, a sha256 string and an onStep Channel. Each getter
 * throws an uninitialized-property error while its field is null, and each setter rejects null, so
 * all three must be set.
 */
package app.velvovia.apkinstall;

import kotlin.jvm.internal.Intrinsics;

import app.tauri.annotation.InvokeArg;
import app.tauri.plugin.Channel;

@InvokeArg
public final class InstallArgs {
    /**
     * Public fields can be written directly, skipping the null check in the setters; a null left
     * that way shows up only on the next getter call.
     */
    public Channel onStep;
    public String path;
    public String sha256;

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

    public final String getSha256() {
        String str = this.sha256;
        if (str != null) {
            return str;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sha256");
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

    public final void setSha256(String str) {
        Intrinsics.checkNotNullParameter(str, "<set-?>");
        this.sha256 = str;
    }
}
