/*
 * Writes a SegmentFieldName map key as the bare text of getName, which
 * SegmentFieldNameKeyDeserializer wraps again in SegmentFieldNameImpl.
 */
package se.tortevio.serialization.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import se.tortevio.pricerlabel.driver.SegmentFieldName;

/**
 * Writes a segment field name map key as the name itself; SegmentFieldNameKeyDeserializer reads
 * it back.
 */
public class SegmentFIeldNameKeySerializer extends JsonSerializer<SegmentFieldName> {

    @Override
    public void serialize(SegmentFieldName value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Keys must be written with writeFieldName, and the name goes out unchanged, so reading it
        // back gives the same text.
        jgen.writeFieldName(value.getName());
    }
}
