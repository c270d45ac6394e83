/*
 * Builds log tags that start with Tauri and join any given scopes with slashes.
 */
package app.velvovia.launcher;

import android.text.TextUtils;

public final class Logger {
    public static final class Companion {
        public static String buildTag(String... scopes) {
            if (scopes.length == 0) {
                return "Tauri";
            }
            // For example, scopes "a" and "b" give "Tauri/a/b".
            StringBuilder sb = new StringBuilder("Tauri/");
            sb.append(TextUtils.join("/", scopes));
            return sb.toString();
        }
    }
}
