/*
 * Jackson serializer that turns an AWT Dimension into a JSON object holding its two integer
 * fields, so a 640 by 480 size writes both values as whole numbers.
 */
package se.tortevio.esl.cloud;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Dimension;
import java.io.IOException;

class DimensionSerializer extends JsonSerializer<Dimension> {
    // Simple serializer; produces { "width": w, "height": h }
    @Override
    public void serialize(Dimension value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();

        jgen.writeNumberField("width", value.width);
        jgen.writeNumberField("height", value.height);

        jgen.writeEndObject();
    }

    @Override
    public Class<Dimension> handledType() {
        return Dimension.class;
    }
}
