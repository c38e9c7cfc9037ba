/*
 * Writes a java.awt.Dimension as a JSON object with numeric width and height fields, which is the
 * shape DimensionDeserializer in this package reads back.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.awt.Dimension;
import java.io.IOException;

class DimensionSerializer extends JsonSerializer<Dimension>{

	@Override
	public void serialize(Dimension value, JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
		jgen.writeStartObject();
		jgen.writeNumberField("width", value.width);
		jgen.writeNumberField("height", value.height);
		jgen.writeEndObject();
	}

	/**
	 * Reporting the handled type lets a Jackson module register this serializer without naming the
	 * class again.
	 */
	@Override
	public Class<Dimension> handledType() {
		return Dimension.class;
	}

}
