/*
 * Jackson deserializer that reads a JSON object into either a named or a numbered property update,
 * chosen by whether a name field is present.
 */
package se.tortevio.esl.backoffice;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import se.tortevio.jpa.entity.backoffice.BackOfficeNamedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficeNumberedPropertyUpdate;
import se.tortevio.jpa.entity.backoffice.BackOfficePropertyUpdate;

public class BackOfficePropertyUpdateJsonDeserializer extends JsonDeserializer<BackOfficePropertyUpdate> {


    @Override
    public BackOfficePropertyUpdate deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
        JsonNode jsonNode = jp.readValueAsTree();
        Iterator<Map.Entry<String, JsonNode>> fields = jsonNode.fields();

        String value = null;
        int propertyNumber = 0;
        String propertyName = null;
        // Only the keys value, number and name are read; any other key is ignored, and a missing
        // number stays 0.
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            switch (field.getKey()) {
                case "value":
                    value = field.getValue().asText();
                    break;
                case "number":
                    propertyNumber = field.getValue().asInt();
                    break;
                case "name":
                    propertyName = field.getValue().asText();
                    break;
            }
        }

        // A name wins over a number: {"name":"PRICE","number":3,"value":"9.90"} yields a named
        // update and drops the number, while {"number":3,"value":"9.90"} yields a numbered update
        // for property 3.
        if (propertyName != null) {
            return new BackOfficeNamedPropertyUpdate(propertyName, value);
        } else {
            return new BackOfficeNumberedPropertyUpdate(propertyNumber, value);
        }
    }
}
