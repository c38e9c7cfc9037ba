/*
 * Jackson serializer for poster switchers; handledType reports PosterSwitcher so a module can bind
 * the serializer to that class without naming it again.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import se.tortevio.basesupport.pojo.poster.template.PosterSwitcher;

/**
 * Writes a PosterSwitcher as a JSON object with its name, "type" set to "posterSwitcher" (the
 * type PosterTemplateBaseDeserializer reads back) and its rules. The rules are written by
 * PosterSwitcherRuleSerializer, with template names instead of ids.
 */
class PosterSwitcherSerializer extends JsonSerializer<PosterSwitcher> {
    @Override
    public void serialize(PosterSwitcher value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException{
        // Fields come out in a fixed order, name, type and templateRules, inside one object opened
        // and closed here.
        jgen.writeStartObject();
        jgen.writeObjectField("name", value.getName());
        // The type is a literal, written whatever the value holds.
        jgen.writeObjectField("type", "posterSwitcher");
        // writeObjectField hands the rules to whichever serializer the mapper has for them.
        jgen.writeObjectField("templateRules", value.getTemplateRules());
        jgen.writeEndObject();
    }

    @Override
    public Class<PosterSwitcher> handledType() {
        return PosterSwitcher.class;
    }
}
