package se.tortevio.esl.image.shapes;

import java.awt.Graphics2D;
import java.util.Map;

import se.tortevio.basesupport.file.EslFileService;

/**
 * A graphic field presentation that can paint itself.
 */
public interface DrawShape {

	/**
	 * Paints the shape with the field's text. Overridden properties, such as colours a conversion
	 * chose, replace the shape's own ones for this drawing only.
	 */
	void draw(Graphics2D g, String text, Map<String, Object> overriddenProperties, EslFileService fileService);
}
