/*
 * Reads the driver JSON of an ESL type. The mapper carries the shared JacksonModule and a custom
 * reader for every EnumSet property, which expands revision letters and ranges along a chosen
 * revision order. Unknown JSON properties are ignored rather than rejected.
 */
package se.tortevio.esl.driver;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import se.tortevio.esl.esltype.JsonEslDriverType;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.Revision;
import se.tortevio.serialization.JacksonModule;

/**
 * Reads the JSON driver definition of an ESL type into a JsonEslDriverType. A feature lists the
 * label revisions that have it, as letters and ranges, e.g. {"DMPL": ["A-D", "F"]}. In a range
 * Z comes before A when zIsFirst is set, and after Y otherwise.
 */
public class EslDriverDeserializer {

    private final ObjectMapper mapper = new ObjectMapper();

    public EslDriverDeserializer(boolean zIsFirst) {
        // The order starts as the enum's declared order. With zIsFirst, Z is moved to the front,
        // so a range such as Z-B covers Z, A and B.
        List<Revision> order = new ArrayList<>(Arrays.asList(Revision.values()));
        if (zIsFirst) {
            order.remove(Revision.Z);
            order.add(0, Revision.Z);
        }
        SimpleModule module = new SimpleModule();
        // Registered for the raw EnumSet type, so every EnumSet in the definition is read as a set
        // of revisions.
        module.addDeserializer(EnumSet.class, new RevisionSetDeserializer(order));
        mapper.registerModule(new JacksonModule());
        mapper.registerModule(module);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public EslDriverType getDriver(InputStream is) throws IOException {
        return mapper.readValue(is, JsonEslDriverType.class);
    }

    @SuppressWarnings("rawtypes")
    private static class RevisionSetDeserializer extends JsonDeserializer<EnumSet> {
        private final List<Revision> order;

        RevisionSetDeserializer(List<Revision> order) {
            this.order = order;
        }

        @Override
        public EnumSet deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
            EnumSet<Revision> result = EnumSet.noneOf(Revision.class);
            JsonNode node = jp.readValueAsTree();
            // A single string is treated as a one-element list, so "C" and ["C"] read the same.
            for (JsonNode item : node.isArray() ? node : Arrays.asList(node)) {
                String[] range = item.asText().trim().split("-");
                // Both ends of a range are looked up in the chosen order, and a single letter is
                // its own start and end. An unknown letter throws IllegalArgumentException from
                // valueOf. A range whose end comes before its start either adds nothing or makes
                // subList throw.
                int from = order.indexOf(Revision.valueOf(range[0].trim()));
                int to = order.indexOf(Revision.valueOf(range[range.length - 1].trim()));
                result.addAll(order.subList(from, to + 1));
            }
            return result;
        }
    }
}
