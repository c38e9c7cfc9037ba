/*
 * Base class for Jackson deserializers that keeps deserialize abstract and adds a tree-based
 * boolean lookup for subclasses that read JSON through JsonNode.
 */
package se.tortevio.esl.geo.upgrade.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

public abstract class AbstractDeserializer <T> extends JsonDeserializer<T>{
    
    @Override
    public abstract T deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException;
    
    /**
     * findValue searches the whole subtree, so a matching key in a nested object is used when the
     * top level lacks it. A present value goes through asBoolean, which gives true for a true
     * boolean or non-zero number and false for most other content.
     */
    protected boolean getBoolean(JsonNode node, String key, Boolean defaultValue){
        JsonNode valueNode = node.findValue(key);
        if(valueNode == null)
            return defaultValue;
        return valueNode.asBoolean();
    }

}
