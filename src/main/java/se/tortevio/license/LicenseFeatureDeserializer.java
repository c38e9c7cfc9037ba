/*
 * Reads a JSON object into a map from license feature to long value, dropping any field whose name
 * LicenseFeature.isMember rejects.
 */
package se.tortevio.license;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LicenseFeatureDeserializer extends JsonDeserializer<Map<LicenseFeature, Long>> {

	@Override
	public Map<LicenseFeature, Long> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
		final JsonNode jsonNode = jp.readValueAsTree();
		final Map<LicenseFeature, Long> result = new HashMap<>();
		
		final Iterator<Map.Entry<String, JsonNode>> iter = jsonNode.fields();
		while(iter.hasNext()) {
			final Map.Entry<String, JsonNode> next = iter.next();
			String feature = next.getKey();
			// asLong coerces instead of failing: "12" gives 12, true gives 1, and non-numeric text
			// or objects give 0. A non-object node has no fields and yields an empty map.
			Long val = next.getValue().asLong();
			if(LicenseFeature.isMember(feature))
				result.put(LicenseFeature.resolve(feature), val);
		}		
		return result;
	}

}
