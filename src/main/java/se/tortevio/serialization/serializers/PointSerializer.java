/*
 * Writes a java.awt.Point as a JSON object with integer x and y.
 */
package se.tortevio.serialization.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Point;
import java.io.IOException;

/**
 * Writes a Point as {"x":10,"y":20}.
 */
public class PointSerializer extends JsonSerializer<Point> {

    @Override
    public void serialize(Point value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // The start and end calls must pair up, or the generator is left inside an unclosed
        // object; new Point(10, 20) gives {"x":10,"y":20}.
        jgen.writeStartObject();
        jgen.writeNumberField("x", value.x);
        jgen.writeNumberField("y", value.y);
        jgen.writeEndObject();
    }

    @Override
    public Class<Point> handledType() {
        // Names the handled type so Jackson can register the serializer without a separate class
        // argument.
        return Point.class;
    }
}
