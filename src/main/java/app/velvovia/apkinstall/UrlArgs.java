package app.velvovia.apkinstall;

import runtime.Checks;

import app.tauri.annotation.InvokeArg;

@InvokeArg
public final class UrlArgs {
    public String url;

    public final String getUrl() {
        String str = this.url;
        if (str != null) {
            return str;
        }
        Checks.throwUninitialized("url");
        throw null;
    }

    public final void setUrl(String str) {
        Checks.checkParameter("<set-?>", str);
        this.url = str;
    }
}
