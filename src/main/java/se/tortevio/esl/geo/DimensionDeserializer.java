/*
 * Rebuilds a java.awt.Dimension from a JSON object by reading the whole value as a tree and taking
 * its width and height fields as ints.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Dimension;
import java.io.IOException;

class DimensionDeserializer extends AbstractDeserializer<Dimension> {

	@Override
	public Dimension deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		JsonNode node = jp.readValueAsTree();
		// asInt gives 0 for a value it cannot read as a number.
		int w = node.findValue("width").asInt();
		int h = node.findValue("height").asInt();
		return new Dimension(w, h);
	}
	
}
