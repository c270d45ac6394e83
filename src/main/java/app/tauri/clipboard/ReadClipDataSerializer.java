/*
 * Jackson serializer that writes a ReadClipData as a nested object, so a PlainText with text "hi"
 * becomes {"plainText":{"text":"hi"}}. Any other subtype, or a PlainText whose text is still null,
 * raises an exception instead.
 */
package app.tauri.clipboard;

import com.fasterxml.jackson.core.JsonGenerator;

import com.fasterxml.jackson.databind.SerializerProvider;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

import com.fasterxml.jackson.databind.ser.std.StdSerializer;

public final class ReadClipDataSerializer extends StdSerializer<ReadClipData> {

    public ReadClipDataSerializer(Class handledType, int mask, DefaultConstructorMarker marker) {
        // Bit 1 of mask replaces handledType with null; the no-argument constructor passes mask 1,
        // so it ends up calling super(null).
        this((mask & 1) != 0 ? null : handledType);
    }

    public ReadClipDataSerializer(Class<ReadClipData> handledType) {
        super(handledType);
    }

    public ReadClipDataSerializer() {
        this(null, 1, null);
    }

    @Override
    public void serialize(ReadClipData readClipData, JsonGenerator output, SerializerProvider context) {
        try {
            Intrinsics.checkNotNullParameter(readClipData, "value");
            Intrinsics.checkNotNullParameter(output, "jgen");
            Intrinsics.checkNotNullParameter(context, "provider");
            output.writeStartObject();
            if (!(readClipData instanceof ReadClipData.PlainText)) {
                throw new Exception("unimplemented ReadClipData");
            }
            output.writeFieldName("plainText");
            output.writeStartObject();
            String text = ((ReadClipData.PlainText) readClipData).text;
            // A null text throws an uninitialized-property error; the throw null after it is never
            // reached.
            if (text == null) {
                Intrinsics.throwUninitializedPropertyAccessException("text");
                throw null;
            }
            output.writeFieldName("text");
            output.writeString(text);
            output.writeEndObject();
            output.writeEndObject();
        } catch (Throwable th) {
            // Exceptions from the generator and the ones raised above leave through rethrow
            // unchanged, so serialize needs no throws clause.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast does nothing at run time and the original throwable propagates
        // as is; the return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
