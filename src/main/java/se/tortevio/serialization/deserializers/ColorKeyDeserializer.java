/*
 * Turns a map key written by ColorKeySerializer back into a Color.
 */
package se.tortevio.serialization.deserializers;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import java.awt.Color;

/**
 * Reads a Color map key from its hex text, such as "#FF0000".
 */
public class ColorKeyDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) {
        // This parses the same way as ColorDeserializer: "#00FF00" gives opaque green, and text
        // that is not a number throws NumberFormatException.
        return Color.decode(key);
    }
}
