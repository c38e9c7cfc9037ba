/*
 * Builds the device fields of a segment label from its JSON device file, keyed by field name in
 * file order. The type of each entry picks the field class, and text fields must name a font from
 * the given map. Bit lists and position lists are read through two shared helpers.
 */
package se.tortevio.esl.driver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.tortevio.pricerlabel.driver.AlphanumField;
import se.tortevio.pricerlabel.driver.BooleanField;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;
import se.tortevio.pricerlabel.driver.TrueAlphanumField;

/**
 * Reads the fields of a segment label device file:
 * <pre>
 * {"fields": [
 *   {"name": "mainprice", "type": "alphanumeric", "positions": [[0,1,2,3,4,5,6], [7,8,9,10,11,12,13]]},
 *   {"name": "text", "type": "truealphanumeric", "font": "f1", "positions": [[20,21,22,23,24,25,26]]},
 *   {"name": "euro", "type": "boolean", "bits": [40]}
 * ]}
 * </pre>
 * Each position lists the bits of its segments in the order the font patterns use.
 */
public class EslDeviceFileDeserializer {

    public Map<SegmentFieldName, DeviceField> loadDeviceFile(InputStream is, Map<String, SegmentFont> fonts) throws IOException {
        JsonNode root = new ObjectMapper().readTree(is);
        // LinkedHashMap keeps the fields in the order the file lists them. A repeated name
        // replaces the earlier field but keeps the earlier field's place.
        Map<SegmentFieldName, DeviceField> result = new LinkedHashMap<>();
        // path returns a missing node rather than null, so a file with no fields array gives an
        // empty map instead of failing.
        for (JsonNode node : root.path("fields")) {
            SegmentFieldName name = new SegmentFieldNameImpl(node.path("name").asText());
            String type = node.path("type").asText();
            DeviceField field;
            switch (type) {
            case "boolean":
                field = new BooleanField(name, bits(node.path("bits")));
                break;
            case "alphanumeric":
                field = new AlphanumField(name, positions(node.path("positions")));
                break;
            case "truealphanumeric":
                String font = node.path("font").asText();
                // Only the font name is stored in the field, so the name is checked here. An
                // unknown name stops the whole load with IOException.
                if (!fonts.containsKey(font)) {
                    throw new IOException("Field " + name + " uses unknown font " + font);
                }
                field = new TrueAlphanumField(name, positions(node.path("positions")), font);
                break;
            default:
                // A missing type reads as an empty string through asText, so it lands here as well
                // and stops loading.
                throw new IOException("Field " + name + " has unknown type " + type);
            }
            result.put(name, field);
        }
        return result;
    }

    private static List<Integer> bits(JsonNode array) {
        List<Integer> bits = new ArrayList<>();
        // Each element is read with asInt, so an entry that is not a number becomes 0 instead of
        // failing.
        array.forEach(bit -> bits.add(bit.asInt()));
        return bits;
    }

    private static List<int[]> positions(JsonNode array) {
        List<int[]> positions = new ArrayList<>();
        // Each inner array becomes an int array of segment bits; for example, [[0,1],[7,8]] gives
        // two positions of two bits each.
        array.forEach(position -> positions.add(bits(position).stream().mapToInt(Integer::intValue).toArray()));
        return positions;
    }
}
