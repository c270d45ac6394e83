// Stand-in for Tauri's Android library (not served): one command call from the page, answered once
// into the page's callback (resolve) or error callback (reject).
package app.tauri.plugin;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import app.velvovia.launcher.Rust;

public class Invoke {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .registerModule(new SimpleModule().addDeserializer(Channel.class, new JsonDeserializer<Channel>() {
                @Override
                public Channel deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
                    String text = p.getValueAsString();
                    if (text == null || !text.startsWith(Channel.PREFIX)) {
                        throw ctx.weirdStringException(text, Channel.class, "not a channel");
                    }
                    return new Channel(Long.parseLong(text.substring(Channel.PREFIX.length())));
                }
            }));

    private final long callback;
    private final long error;
    private final JSObject payload;

    public Invoke(long callback, long error, JSObject payload) {
        this.callback = callback;
        this.error = error;
        this.payload = payload;
    }

    public JSObject getArgs() {
        return payload;
    }

    public <T> T parseArgs(Class<T> type) {
        try {
            return MAPPER.readValue(payload.toString(), type);
        } catch (IOException e) {
            throw new IllegalArgumentException("bad arguments: " + e.getMessage(), e);
        }
    }

    public void resolve(JSObject data) {
        Rust.callPage(callback, data);
    }

    public void resolve() {
        Rust.callPage(callback, null);
    }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message);
        if (code != null) {
            error.put("code", code);
        }
        Rust.callPage(this.error, error);
    }
}
