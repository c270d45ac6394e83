/*
 * Argument of a clipboard write call, which Jackson turns into a subtype through
 * WriteOptionsDeserializer. PlainText holds a required text and an optional label.
 */
package app.tauri.clipboard;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import app.tauri.annotation.InvokeArg;

@JsonDeserialize(using = WriteOptionsDeserializer.class)
@InvokeArg
public abstract class WriteOptions {
    private WriteOptions() {
    }

    @JsonDeserialize
    public static final class PlainText extends WriteOptions {
        private String label;
        public String text;

        public PlainText() {
            // The null marker is ignored by the base constructor, which simply delegates to the
            // private one.
            super(null);
        }

        public final String getLabel() {
            return this.label;
        }

        public final String getText() {
            // Reading text before it is set throws instead of returning null.
            String str = this.text;
            if (str != null) {
                return str;
            }
            Intrinsics.throwUninitializedPropertyAccessException("text");
            throw null;
        }

        public final void setLabel(String str) {
            this.label = str;
        }

        public final void setText(String str) {
            // setText rejects null while setLabel accepts it, so label is the only property that
            // may stay empty.
            Intrinsics.checkNotNullParameter(str, "<set-?>");
            this.text = str;
        }
    }

    public WriteOptions(DefaultConstructorMarker marker) {
        this();
    }
}
