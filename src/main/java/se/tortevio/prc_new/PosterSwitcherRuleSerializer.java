/*
 * Writes a PosterSwitcherRule as a JSON object with its threshold and, in place of the numeric
 * template id, the template name looked up in the map passed to the constructor.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import se.tortevio.basesupport.pojo.poster.template.PosterSwitcherRule;

class PosterSwitcherRuleSerializer extends JsonSerializer<PosterSwitcherRule> {
    /**
     * Held by reference, not copied, so entries the caller adds later are used.
     */
    private Map<Integer, String> idToNameMap;

    PosterSwitcherRuleSerializer(Map<Integer, String> idToNameMap) {
        this.idToNameMap = idToNameMap;
    }

    @Override
    public void serialize(PosterSwitcherRule value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException{
        jgen.writeStartObject();
        jgen.writeObjectField("threshold", value.getThreshold());
        // If an id has no entry, get returns null and the field is written as JSON null.
        jgen.writeObjectField("templateName", idToNameMap.get(value.getTemplateId()));
        jgen.writeEndObject();
    }

    @Override
    public Class<PosterSwitcherRule> handledType() {
        return PosterSwitcherRule.class;
    }
}
