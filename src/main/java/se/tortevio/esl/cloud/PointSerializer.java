package se.tortevio.esl.cloud;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Point;
import java.io.IOException;

/**
 * Example: a Point at 10, 20 becomes {"x":10,"y":20}, the form PointDeserializer reads.
 */
class PointSerializer extends JsonSerializer<Point> {

    @Override
    public void serialize(Point value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
        jgen.writeStartObject();

        jgen.writeNumberField("x", value.x);
        jgen.writeNumberField("y", value.y);

        jgen.writeEndObject();
    }

    @Override
    public Class<Point> handledType() {
        return Point.class;
    }
}
