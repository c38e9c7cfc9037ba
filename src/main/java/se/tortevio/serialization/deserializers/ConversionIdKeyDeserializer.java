/*
 * Rebuilds a ConversionId map key by picking the three numbers out of its text with a regular
 * expression.
 */
package se.tortevio.serialization.deserializers;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.serverapi.ec.ConfigId;

/**
 * Reads a conversion id map key, written as its toString:
 * "ESLConfig.ConversionId(fieldId=12, presScrollSequence=0, ordinal=1)".
 */
public class ConversionIdKeyDeserializer extends KeyDeserializer {

    /**
     * The leading .* skips the class name, but the rest needs this exact field order, the ", "
     * separators and the closing parenthesis.
     */
    private static final Pattern KEY = Pattern.compile(
            ".*fieldId=(-?\\d+), presScrollSequence=(-?\\d+), ordinal=(-?\\d+)\\)");

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) throws IOException {
        Matcher m = KEY.matcher(key);
        // matches() must cover the whole key; when it fails, Jackson's handleWeirdKey lets a
        // registered problem handler supply a key or else raises an error.
        if (!m.matches()) {
            return ctxt.handleWeirdKey(ESLConfig.ConversionId.class, key, "not a conversion id");
        }
        // The example key gives ConfigId 12, scroll sequence 0 and ordinal 1, passed in that
        // order; a number beyond int range passes the pattern but makes parseInt throw.
        return new ESLConfig.ConversionId(new ConfigId(Integer.parseInt(m.group(1))),
                Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
    }
}
