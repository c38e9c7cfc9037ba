/*
 * A PosterTemplateBase subtype that holds editor JSON trees as they are, plus a layer counter, and
 * reports a fixed type string.
 */
package se.tortevio.basesupport.pojo.poster.template;

import com.fasterxml.jackson.databind.JsonNode;

import lombok.Getter;
import lombok.Setter;

/**
 * A poster layout made in the poster editor. The resolution, test items and layer states are kept
 * as the editor wrote them; the server does not read into them.
 */
@Getter
@Setter
public class PosterDesign extends PosterTemplateBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Raw JSON nodes that stay null until a setter is called.
	 */
	private JsonNode resolution;
	private int nextLayerId;
	private JsonNode testItems;
	private JsonNode layerStates;

	@Override
	public String getType() {
		// Changing this string changes the type value written with the JSON.
		return "posterDesign";
	}
}
