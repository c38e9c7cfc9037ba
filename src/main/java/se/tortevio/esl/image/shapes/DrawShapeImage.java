/*
 * Draws the image stored under the name given as text, scaled into the box. Lookup goes through
 * the file service for image files. An empty name returns before any lookup, and a missing file or
 * an image that does not decode draws nothing.
 */
package se.tortevio.esl.image.shapes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.esl.image.util.EslImageUtil;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.eslconfig.configpojo.MultiItemPropertyHardCodedPresentationData;
import se.tortevio.serverapi.ec.EslMultiItemProperty;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * The stored image named by the field's text, drawn into the box. A name with no image draws
 * nothing. The image keeps its colours; they are brought to the label's palette when the whole
 * view is turned into frames.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DrawShapeImage extends ESLGfxFieldPresentation implements MultiItemPropertyHardCodedPresentationData {

	private static final long serialVersionUID = 1L;

	private int x;
	private int y;
	private int width;
	private int height;
	private String hardValue;
	private EslMultiItemProperty multiProp;

	/** For reading the shape back from JSON. */
	private DrawShapeImage() {
		super(null, null);
	}

	public DrawShapeImage(Rectangle box, RuleAggregation ruleAggregationItemData, RuleAggregation ruleAggregationConvResult,
			List<Color> palette) {
		super(ruleAggregationItemData, ruleAggregationConvResult);
		this.x = box.x;
		this.y = box.y;
		this.width = box.width;
		this.height = box.height;
	}

	/** Shows a fixed image instead of one named by an item property. */
	public void setHardValueMultiPropNull(String hardValue) {
		// Clears multiProp in the same call, so the fixed image name and the item property are
		// never both set.
		this.hardValue = hardValue;
		this.multiProp = null;
	}

	@Override
	protected String[] getRequiredFields() {
		return new String[] { "X", "Y", "WIDTH", "HEIGHT" };
	}

	@JsonIgnore
	@Override
	public ESLShapeType getShapeType() {
		return ESLShapeType.IMAGE;
	}

	@JsonIgnore
	@Override
	public String[] getColorFields() {
		// With no colour fields, no colour override ever applies to this shape.
		return new String[0];
	}

	@Override
	public void validate() {
	}

	@Override
	public void draw(Graphics2D g, String text, Map<String, Object> overriddenProperties, EslFileService fileService) {
		// Text must be non-null. An empty name returns here, before any file lookup.
		if (text.isEmpty()) {
			return;
		}
		FileContentWrapper file = fileService.getFile(FileType.Image, text);
		// A missing file skips decoding, and the null check below also covers a decode that yields
		// no image.
		BufferedImage image = file == null ? null : EslImageUtil.getBufferedImage(file);
		if (image != null) {
			// Scales the image to exactly the box, without keeping its aspect ratio. For example,
			// a 100x50 image in a 60x60 box is squeezed across and stretched down.
			g.drawImage(image, x, y, width, height, null);
		}
	}
}
