/*
 * Rebuilds a segment field name map key by wrapping the text in SegmentFieldNameImpl.
 */
package se.tortevio.serialization.deserializers;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.KeyDeserializer;

import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;

/**
 * Reads a segment field name map key, written as the name itself.
 */
public class SegmentFieldNameKeyDeserializer extends KeyDeserializer {

    @Override
    public Object deserializeKey(String key, DeserializationContext ctxt) {
        // The key is used unchanged, with no trimming, so it gives back exactly the text
        // SegmentFIeldNameKeySerializer wrote.
        return new SegmentFieldNameImpl(key);
    }
}
