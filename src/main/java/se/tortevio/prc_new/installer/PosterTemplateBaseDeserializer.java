/*
 * Reads a poster template's JSON as a tree and uses its type field to pick the concrete class,
 * either PosterDesign or PosterSwitcher. The injected mapper then converts the same tree into that
 * class.
 */
package se.tortevio.prc_new.installer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import se.tortevio.basesupport.pojo.poster.template.PosterDesign;
import se.tortevio.basesupport.pojo.poster.template.PosterSwitcher;
import se.tortevio.basesupport.pojo.poster.template.PosterTemplateBase;

/**
 * Basic deserializer for PosterTemplates.
 *
 */
public class PosterTemplateBaseDeserializer extends JsonDeserializer<PosterTemplateBase>{

	/**
	 * needs to be our deserialized object mapper
	 */
	private ObjectMapper mapper;


	public PosterTemplateBaseDeserializer(final ObjectMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public PosterTemplateBase deserialize(final JsonParser jp, final DeserializationContext ctxt) throws IOException, JsonProcessingException {
		final JsonNode node = jp.readValueAsTree();
		// findValue searches the whole tree, so the first type field found at any depth decides.
		final String type = node.findValue("type").asText();

		switch (type) {
		case "posterDesign":
			final PosterDesign p = mapper.treeToValue(node, PosterDesign.class);
			// Both ids are reset to 0 whatever the JSON held.
			p.setId(0);
			p.setModelId(0);
			return p;
		case "posterSwitcher":
			final PosterSwitcher s = mapper.treeToValue(node, PosterSwitcher.class);
			s.setId(0);
			s.setModelId(0);
			return s;
		}
		// Any other type value yields null rather than an exception.
		return null;
	}

}
