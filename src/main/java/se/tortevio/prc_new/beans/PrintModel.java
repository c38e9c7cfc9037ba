/*
 * Immutable serializable value for a print model: its name, printer, sticker size and default
 * flag. Lombok generates the getters, equals, hashCode and toString, plus an all-args constructor
 * whose @ConstructorProperties lets bean-aware deserializers map properties to constructor
 * parameters.
 */
package se.tortevio.prc_new.beans;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import se.tortevio.commons.web.StickerSize;

@Data
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"defaultModel", "modelName", "printer", "stickerSize"})) )
public class PrintModel  implements Serializable{
	private static final long serialVersionUID = 1L;

	private final boolean defaultModel;
	private final String modelName;
	private final String printer;
	private final StickerSize stickerSize;	
}
