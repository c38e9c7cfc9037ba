/*
 * Writes a java.awt.Rectangle as a JSON object of its four integer fields, in the order x, y,
 * width, height.
 */
package se.tortevio.serialization.serializers;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Rectangle;
import java.io.IOException;

/**
 * Writes a Rectangle as {"x":..,"y":..,"width":..,"height":..}.
 */
public class RectangleSerializer extends JsonSerializer<Rectangle> {

    @Override
    public void serialize(Rectangle value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // This reads the public int fields directly, not the double getters, so new Rectangle(1,
        // 2, 30, 40) gives {"x":1,"y":2,"width":30,"height":40}.
        jgen.writeStartObject();
        jgen.writeNumberField("x", value.x);
        jgen.writeNumberField("y", value.y);
        jgen.writeNumberField("width", value.width);
        jgen.writeNumberField("height", value.height);
        jgen.writeEndObject();
    }

    @Override
    public Class<Rectangle> handledType() {
        // Tells Jackson which type this serializer handles when it is registered without a class
        // argument.
        return Rectangle.class;
    }
}
