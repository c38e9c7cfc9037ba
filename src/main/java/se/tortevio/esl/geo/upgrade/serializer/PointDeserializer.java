/*
 * Builds a java.awt.Point by reading the current JSON value into a tree and taking its x and y
 * fields as integers.
 */
package se.tortevio.esl.geo.upgrade.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Point;
import java.io.IOException;

public class PointDeserializer extends AbstractDeserializer<Point>{

    @Override
    public Point deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode node = jp.readValueAsTree();
        // Both keys must exist somewhere in the tree, because findValue returns null when they are
        // missing. asInt truncates, so 3.7 becomes 3, and non-numeric text gives 0.
        int x = node.findValue("x").asInt();
        int y = node.findValue("y").asInt();
        return new Point(x, y);
    }

}
