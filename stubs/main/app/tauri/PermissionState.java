// Stand-in for Tauri's Android library (not served): the state of a permission alias.
package app.tauri;

public enum PermissionState {
    GRANTED, DENIED, PROMPT;

    @Override
    public String toString() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
