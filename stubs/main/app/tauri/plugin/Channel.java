// Stand-in for Tauri's Android library (not served): a page callback that takes a stream of messages.
// It arrives in command arguments as the string "__CHANNEL__:<id>".
package app.tauri.plugin;

import app.velvovia.launcher.Rust;

public class Channel {
    public static final String PREFIX = "__CHANNEL__:";
    private final long id;

    public Channel(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void send(JSObject data) {
        Rust.callPage(id, data);
    }
}
