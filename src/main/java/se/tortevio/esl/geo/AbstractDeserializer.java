/*
 * Base for Jackson deserializers of one type T. Subclasses supply deserialize, and getBoolean
 * reads an optional flag from a parsed tree, using the caller's default when the key is missing.
 */
package se.tortevio.esl.geo;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public abstract class AbstractDeserializer<T> extends JsonDeserializer<T> {

	@Override
	public abstract T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException;

	/**
	 * findValue looks in this node and all its descendants, so a nested field with the same key
	 * can be the one that is read.
	 */
	protected boolean getBoolean(JsonNode node, String key, Boolean defaultValue) {
		JsonNode valueNode = node.findValue(key);
		if (valueNode == null) {
			return defaultValue;
		} else {
			return valueNode.asBoolean();
		}
	}

}
