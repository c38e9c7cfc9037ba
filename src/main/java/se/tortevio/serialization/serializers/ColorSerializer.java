/*
 * Writes a Color as a "#RRGGBB" string, and toHex is shared with ColorKeySerializer.
 */
package se.tortevio.serialization.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Color;
import java.io.IOException;

/**
 * Writes a Color as its RGB hex text, such as "#FF0000"; ColorDeserializer reads it back.
 */
public class ColorSerializer extends JsonSerializer<Color> {

    @Override
    public void serialize(Color value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        jgen.writeString(toHex(value));
    }

    @Override
    public Class<Color> handledType() {
        // Tells Jackson the target type when the serializer is registered without naming the
        // class.
        return Color.class;
    }

    static String toHex(Color color) {
        // The mask keeps only the RGB bits, and %06X pads to six upper-case digits: opaque blue
        // 0xFF0000FF becomes "#0000FF", and any alpha is dropped.
        return String.format("#%06X", color.getRGB() & 0xFFFFFF);
    }
}
