package app.tauri.clipboard;

import jsonannotation.DeserializeUsing;

import runtime.Checks;
import runtime.ConstructorMarker;

import app.tauri.annotation.InvokeArg;

/**
 * The concrete subtype is chosen by WriteOptionsDeserializer.
 */
@DeserializeUsing(using = WriteOptionsDeserializer.class)
@InvokeArg
public abstract class WriteOptions {
    private WriteOptions() {
    }

    @DeserializeUsing
    public static final class PlainText extends WriteOptions {
        /**
         * Optional. It has no null check on get or set.
         */
        private String label;
        public String text;

        public PlainText() {
            super(null);
        }

        public final String getLabel() {
            return this.label;
        }

        /**
         * Text is required: reading it before it is set throws, and setText rejects null.
         */
        public final String getText() {
            String str = this.text;
            if (str != null) {
                return str;
            }
            Checks.throwUninitialized("text");
            throw null;
        }

        public final void setLabel(String str) {
            this.label = str;
        }

        public final void setText(String str) {
            Checks.checkParameter("<set-?>", str);
            this.text = str;
        }
    }

    public WriteOptions(ConstructorMarker marker) {
        this();
    }
}
