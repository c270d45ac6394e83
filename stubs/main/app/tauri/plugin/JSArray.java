// Stand-in for Tauri's Android library (not served): a JSON array.
package app.tauri.plugin;

import java.util.Collection;

import org.json.JSONArray;

public class JSArray extends JSONArray {
    public JSArray() {
    }

    public JSArray(Collection<?> items) {
        super(items);
    }
}
