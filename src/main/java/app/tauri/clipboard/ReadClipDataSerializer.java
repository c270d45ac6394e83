package app.tauri.clipboard;

import jsoncore.JsonOutput;

import jsonbind.SerializerContext;

import runtime.Checks;
import runtime.ConstructorMarker;

import com.fasterxml.jackson.databind.ser.std.StdSerializer;

public final class ReadClipDataSerializer extends StdSerializer<ReadClipData> {

    /**
     * When bit 1 of mask is set, the handled type is null.
     */
    public ReadClipDataSerializer(Class handledType, int mask, ConstructorMarker marker) {
        this((mask & 1) != 0 ? null : handledType);
    }

    public ReadClipDataSerializer(Class<ReadClipData> handledType) {
        super(handledType);
    }

    public ReadClipDataSerializer() {
        this(null, 1, null);
    }

    @Override
    public void serialize(ReadClipData readClipData, JsonOutput output, SerializerContext context) {
        try {
            Checks.checkParameter("value", readClipData);
            Checks.checkParameter("jgen", output);
            Checks.checkParameter("provider", context);
            output.writeStartObject();
            if (!(readClipData instanceof ReadClipData.PlainText)) {
                throw new Exception("unimplemented ReadClipData");
            }
            output.writeFieldName("plainText");
            output.writeStartObject();
            String str = ((ReadClipData.PlainText) readClipData).a;
            // A PlainText whose text was never set fails here instead of writing a JSON null.
            if (str == null) {
                Checks.throwUninitialized("text");
                throw null;
            }
            output.writeFieldName("text");
            output.writeString(str);
            output.writeEndObject();
            output.writeEndObject();
        } catch (Throwable th) {
            // Checked exceptions from the output pass through unwrapped.
            throw rethrow(th);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
