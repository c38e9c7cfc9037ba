/*
 * Builds a java.awt.Dimension by reading the current JSON value into a tree and taking its width
 * and height fields as integers.
 */
package se.tortevio.serialization.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Dimension;
import java.io.IOException;

import se.tortevio.esl.geo.upgrade.serializer.AbstractDeserializer;

public class DimensionDeserializer extends AbstractDeserializer<Dimension>{

    @Override
    public Dimension deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        // Reading the value as a tree consumes the whole object, which leaves the parser
        // positioned after it as Jackson expects.
        JsonNode node = jp.readValueAsTree();
        // Both keys must be present. findValue also matches nested keys, so
        // {"size":{"width":4,"height":2}} yields a 4 by 2 Dimension.
        int w = node.findValue("width").asInt();
        int h = node.findValue("height").asInt();
        return new Dimension(w, h);
    }

}
