/*
 * Clipboard read result that Jackson writes through ReadClipDataSerializer rather than by reading
 * its fields; PlainText is the variant that carries the read text.
 */
package app.tauri.clipboard;

import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import kotlin.jvm.internal.DefaultConstructorMarker;

@JsonSerialize(using = ReadClipDataSerializer.class)
public abstract class ReadClipData {
    private ReadClipData() {
    }

    public static final class PlainText extends ReadClipData {
        public String text;

        public PlainText(DefaultConstructorMarker marker) {
            super(marker);
        }
    }

    public ReadClipData(DefaultConstructorMarker marker) {
        this();
    }
}
