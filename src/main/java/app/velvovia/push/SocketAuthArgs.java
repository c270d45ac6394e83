/*
 * Holds the arguments of a Tauri command that carries a socket URL, an access token and a
 * connection policy string, all starting empty.
 */
package app.velvovia.push;

import app.tauri.annotation.InvokeArg;

/** Аргументы с адресом, токеном и политикой подключения к сокету. */
@InvokeArg
public final class SocketAuthArgs {
    /**
     * Each value starts as an empty string; NotificationActionReceiver's post refuses to send when
     * its stored URL or token is empty.
     */
    private String url = "";
    private String token = "";
    private String policy = "";

    public SocketAuthArgs() {
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setUrl(String str) {
        this.url = str;
    }

    public final String getToken() {
        return this.token;
    }

    public final void setToken(String str) {
        this.token = str;
    }

    public final String getPolicy() {
        return this.policy;
    }

    public final void setPolicy(String str) {
        this.policy = str;
    }
}
