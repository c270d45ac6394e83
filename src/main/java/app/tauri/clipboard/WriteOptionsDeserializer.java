/*
 * Turns the command's JSON arguments into plain-text write options. It reads the whole tree and
 * requires a plainText object. From that object it takes an optional label and a required text.
 * Any other shape is reported as an instantiation error of WriteOptions.
 */
package app.tauri.clipboard;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/** Picks the WriteOptions kind by its key: {"plainText":{"label":…,"text":…}}. */
public final class WriteOptionsDeserializer extends JsonDeserializer<WriteOptions> {
    @Override
    public WriteOptions deserialize(JsonParser parser, DeserializationContext context) throws IOException {
        JsonNode node = parser.getCodec().readTree(parser);
        // get returns null both for a missing key and for a root that isn't an object, so either
        // shape lands in the error below.
        JsonNode plain = node.get("plainText");
        if (plain == null) {
            throw context.instantiationException(WriteOptions.class, "unknown clipboard kind: " + node);
        }
        WriteOptions.PlainText options = new WriteOptions.PlainText();
        JsonNode label = plain.get("label");
        // A missing or JSON-null label becomes Java null. Any other value, even a number, is kept
        // in its asText form.
        options.setLabel(label == null || label.isNull() ? null : label.asText());
        JsonNode text = plain.get("text");
        // Unlike the label, text may be neither missing nor null, so {"plainText":{}} fails here.
        if (text == null || text.isNull()) {
            throw context.instantiationException(WriteOptions.class, "text is required");
        }
        options.setText(text.asText());
        return options;
    }
}
