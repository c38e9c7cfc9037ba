/*
 * Rebuilds a java.awt.Point from a JSON object by reading the value as a tree and taking its x and
 * y fields as ints, searching nested nodes as well.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Point;
import java.io.IOException;

class PointDeserializer extends AbstractDeserializer<Point> {

	@Override
	public Point deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		JsonNode node = jp.readValueAsTree();
		int x = node.findValue("x").asInt();
		int y = node.findValue("y").asInt();
		return new Point(x, y);
	}

}
