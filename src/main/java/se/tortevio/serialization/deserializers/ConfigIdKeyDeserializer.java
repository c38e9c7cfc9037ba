/*
 * Rebuilds a ConfigId map key from the bare number that ConfigId.toString writes.
 */
package se.tortevio.serialization.deserializers;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import se.tortevio.serverapi.ec.ConfigId;

/**
 * Reads a ConfigId map key, written as its number.
 */
public class ConfigIdKeyDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) {
        // Trimming lets " 12 " read as 12, and negative ids such as "-3" parse too, while text
        // that is not a number throws NumberFormatException.
        return new ConfigId(Integer.parseInt(key.trim()));
    }
}
