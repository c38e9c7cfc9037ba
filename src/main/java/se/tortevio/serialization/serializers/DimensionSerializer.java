/*
 * Writes a java.awt.Dimension as a JSON object with width and height fields, the shape that
 * DimensionDeserializer reads back with findValue.
 */
package se.tortevio.serialization.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Dimension;
import java.io.IOException;

public class DimensionSerializer extends JsonSerializer<Dimension>{

    @Override
    public void serialize(Dimension value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        // Dimension(640, 480) becomes {"width":640,"height":480}, with width always written before
        // height.
        jgen.writeStartObject();
        jgen.writeNumberField("width", value.width);
        jgen.writeNumberField("height", value.height);
        jgen.writeEndObject();
    }

    /**
     * Lets this serializer be registered without naming the type separately.
     */
    @Override
    public Class<Dimension> handledType() {
        return Dimension.class;
    }

}
