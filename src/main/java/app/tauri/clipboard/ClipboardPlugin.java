/*
 * Serves two page commands over the system clipboard. writeText replaces the primary clip with one
 * plain-text item built from the parsed options. readText returns the first item's text as a JSON
 * object, or rejects when the clip holds no plain text. The clipboard service is looked up once in
 * the constructor and shared by both commands.
 */
package app.tauri.clipboard;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

/** Plain-text clipboard for the page: writeText and readText. */
@TauriPlugin
public final class ClipboardPlugin extends Plugin {
    private final ClipboardManager manager;

    public ClipboardPlugin(Activity activity) {
        super(activity);
        manager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Command
    public void writeText(Invoke invoke) {
        // The cast expects the plain-text kind, the only kind the deserializer in this package
        // builds. A payload it refuses fails before the clipboard is touched.
        WriteOptions.PlainText options = (WriteOptions.PlainText) invoke.parseArgs(WriteOptions.class);
        // A null label is passed through as it is. The new clip replaces whatever the clipboard
        // held.
        manager.setPrimaryClip(ClipData.newPlainText(options.getLabel(), options.getText()));
        invoke.resolve();
    }

    @Command
    public void readText(Invoke invoke) throws JsonProcessingException, JSONException {
        ClipDescription description = manager.getPrimaryClipDescription();
        // No clip, no description, or a clip without a text/plain type all end in the same
        // rejection. This means an HTML-only or image clip reads as empty.
        if (!manager.hasPrimaryClip() || description == null
                || !description.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            invoke.reject("Clipboard is empty", null);
            return;
        }
        ReadClipData.PlainText data = new ReadClipData.PlainText(null);
        data.text = String.valueOf(manager.getPrimaryClip().getItemAt(0).getText());
        // The holder is serialised with Jackson and re-read as a JSObject, so the page receives
        // the holder's fields as JSON.
        invoke.resolve(new JSObject(new ObjectMapper().writeValueAsString(data)));
    }
}
