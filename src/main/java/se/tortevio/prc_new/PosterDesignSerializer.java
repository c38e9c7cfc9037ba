/*
 * Writes a PosterDesign as a JSON object holding its name, resolution, next layer id, test items
 * and layer states, plus a constant type field. handledType tells Jackson which class the
 * serializer covers when it is registered.
 */
package se.tortevio.prc_new;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import se.tortevio.basesupport.pojo.poster.template.PosterDesign;

class PosterDesignSerializer extends JsonSerializer<PosterDesign> {
    @Override
    public void serialize(PosterDesign value, JsonGenerator jgen, SerializerProvider provider)
            throws IOException, JsonProcessingException{
        jgen.writeStartObject();
        jgen.writeObjectField("name", value.getName());
        // The type value is fixed text, not read from the design.
        jgen.writeObjectField("type", "posterDesign");
        jgen.writeObjectField("resolution", value.getResolution());
        jgen.writeObjectField("nextLayerId", value.getNextLayerId());
        jgen.writeObjectField("testItems", value.getTestItems());
        jgen.writeObjectField("layerStates", value.getLayerStates());
        jgen.writeEndObject();
    }

    @Override
    public Class<PosterDesign> handledType() {
        return PosterDesign.class;
    }
}
