package app.tauri.clipboard;

import jsonannotation.SerializeUsing;

import runtime.ConstructorMarker;

/**
 * Only nested subclasses can extend this, because the constructor is private. Values are written
 * by ReadClipDataSerializer.
 */
@SerializeUsing(using = ReadClipDataSerializer.class)
public abstract class ReadClipData {
    private ReadClipData() {
    }

    public static final class PlainText extends ReadClipData {
        /**
         * The clipboard text. It must be set before serialization or the serializer throws.
         */
        public String a;

        public PlainText(ConstructorMarker marker) {
            super(marker);
        }
    }

    public ReadClipData(ConstructorMarker marker) {
        this();
    }
}
