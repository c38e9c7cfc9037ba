/*
 * Turns a switcher rule's JSON into a PosterSwitcherRule, resolving its templateName to a numeric
 * id through the shared name-to-id map.
 */
package se.tortevio.prc_new.installer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import se.tortevio.basesupport.pojo.poster.template.PosterSwitcherRule;

class PosterSwitcherRuleDeserializer extends JsonDeserializer<PosterSwitcherRule> {
	
	private Map<String, Integer> nameToIdMap;
	/**
	 * Static, so placeholder ids keep falling across every instance and every parse.
	 */
	private static int tmpId = 0;
	
	PosterSwitcherRuleDeserializer(Map<String,Integer> nameToIdMap) {
		this.nameToIdMap = nameToIdMap;
	}
	
	@Override
	public PosterSwitcherRule deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
		JsonNode node = jp.readValueAsTree();
		Integer threshold = node.findValue("threshold").asInt();
		String name = node.findValue("templateName").asText();
		// An unknown name is stored with the next negative id (-1, then -2, and so on), and later
		// rules naming it reuse that id.
		Integer id = nameToIdMap.computeIfAbsent(name, k -> {
			return --tmpId;
		});
		return new PosterSwitcherRule(threshold, id);
	}
	
	

}
