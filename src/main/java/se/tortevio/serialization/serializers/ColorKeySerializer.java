/*
 * Writes Color map keys in the same hex form that ColorSerializer uses for values.
 */
package se.tortevio.serialization.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Color;
import java.io.IOException;

/**
 * Writes a Color map key as its RGB hex text, such as "#FF0000"; ColorKeyDeserializer reads it
 * back.
 */
public class ColorKeySerializer extends JsonSerializer<Color> {

    @Override
    public void serialize(Color value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // A key serializer must write a field name rather than a string value; toHex drops alpha,
        // so colours that differ only in alpha get the same key.
        jgen.writeFieldName(ColorSerializer.toHex(value));
    }
}
