/*
 * Turns a JSON string back into a Color, the reverse of ColorSerializer.
 */
package se.tortevio.serialization.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.awt.Color;
import java.io.IOException;

/**
 * Reads a Color from its hex text, such as "#FF0000", as ColorSerializer writes it.
 */
public class ColorDeserializer extends JsonDeserializer<Color> {

    @Override
    public Color deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Color.decode reads the text as an integer RGB value with full alpha, so "#FF0000" gives
        // opaque red, and text that is not a number throws NumberFormatException.
        return Color.decode(jp.getValueAsString());
    }
}
