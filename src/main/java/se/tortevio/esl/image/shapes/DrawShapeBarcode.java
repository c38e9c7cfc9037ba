/*
 * Draws a Code 128 barcode as filled rectangles, one for each dark module, inside a stored box.
 * The bars get the largest whole-pixel module width that fits, at least one, and the alignment
 * places them within the leftover width. The colour is taken from the overridden properties when
 * they hold a Color, and otherwise from the first palette entry given at construction. An encoding
 * failure is logged and nothing is drawn.
 */
package se.tortevio.esl.image.shapes;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import lombok.Data;
import lombok.EqualsAndHashCode;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.eslconfig.configpojo.MultiItemPropertyHardCodedPresentationData;
import se.tortevio.serverapi.ec.EslMultiItemProperty;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * A barcode of the field's text, its bars as wide as whole pixels allow within the box, placed
 * across the box by the alignment.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DrawShapeBarcode extends ESLGfxFieldPresentation implements MultiItemPropertyHardCodedPresentationData {

	private static final long serialVersionUID = 1L;
	private static final Logger log = LogManager.getLogger(DrawShapeBarcode.class);
	private static final String FOREGROUND_COLOR = "FOREGROUND_COLOR";

	private BarcodeType barcodeType;
	private int x;
	private int y;
	private int width;
	private int height;
	private BarcodeAlignment alignment = BarcodeAlignment.LEFT;
	private Color foregroundColor;
	private String hardValue;
	private EslMultiItemProperty multiProp;

	/** For reading the shape back from JSON. */
	private DrawShapeBarcode() {
		// Rule aggregations start as null here; the field values are set from JSON after
		// construction.
		super(null, null);
	}

	public DrawShapeBarcode(BarcodeType barcodeType, Rectangle box, RuleAggregation ruleAggregationItemData,
			RuleAggregation ruleAggregationConvResult, List<Color> palette) {
		super(ruleAggregationItemData, ruleAggregationConvResult);
		this.barcodeType = barcodeType;
		this.x = box.x;
		this.y = box.y;
		this.width = box.width;
		this.height = box.height;
		// An empty palette falls back to black.
		this.foregroundColor = palette.isEmpty() ? Color.BLACK : palette.get(0);
	}

	/** Shows a fixed text instead of an item property. */
	public void setHardValueMultiPropNull(String hardValue) {
		// Clears multiProp in the same call, so the fixed text and the item property are never
		// both set.
		this.hardValue = hardValue;
		this.multiProp = null;
	}

	@Override
	protected String[] getRequiredFields() {
		// The colour name here is the same key that draw looks up in the overrides.
		return new String[] { "X", "Y", "WIDTH", "HEIGHT", "BARCODE_TYPE", "ALIGNMENT", FOREGROUND_COLOR };
	}

	@JsonIgnore
	@Override
	public ESLShapeType getShapeType() {
		return ESLShapeType.BARCODE;
	}

	@JsonIgnore
	@Override
	public String[] getColorFields() {
		// Shares the FOREGROUND_COLOR key with the override lookup in draw.
		return new String[] { FOREGROUND_COLOR };
	}

	@Override
	public void validate() {
	}

	@Override
	public void draw(Graphics2D g, String text, Map<String, Object> overriddenProperties, EslFileService fileService) {
		BitMatrix bars;
		try {
			// Width 0 gives one pixel per module, so the bars stay sharp.
			bars = new Code128Writer().encode(text, barcodeType.getFormat(), 0, 1);
		} catch (WriterException | IllegalArgumentException e) {
			// IllegalArgumentException is caught too, so text the writer rejects is logged and
			// skipped instead of propagating.
			log.warn("L44801 : Cannot draw barcode for <{}>: {}", text, e.getMessage());
			return;
		}
		// Encoding with width 0 makes bars.getWidth() the module count. For example, 67 modules in
		// a 200 pixel box give a module width of 2 and 134 pixels of bars. A 50 pixel box still
		// gets width 1, so the bars then run past the box.
		int moduleWidth = Math.max(1, width / bars.getWidth());
		int barsWidth = moduleWidth * bars.getWidth();
		int left;
		switch (alignment) {
		case CENTER:
			// Centring splits the spare width. For example, x 10, width 200 and bars 134 give left
			// = 10 + 33 = 43; when the spare width is odd, the extra pixel ends up on the right.
			left = x + (width - barsWidth) / 2;
			break;
		case RIGHT:
			// The end of the bars sits on the right edge of the box: 10 + 200 - 134 = 76.
			left = x + width - barsWidth;
			break;
		default:
			left = x;
			break;
		}
		// Only a Color value overrides. A missing, null or differently typed value keeps the
		// stored foreground colour.
		Object color = overriddenProperties == null ? null : overriddenProperties.get(FOREGROUND_COLOR);
		g.setColor(color instanceof Color ? (Color) color : foregroundColor);
		// The matrix has one row because it was encoded at height 1, so only row 0 is read. Each
		// dark module becomes a bar of the full box height, and light modules stay unpainted.
		for (int i = 0; i < bars.getWidth(); i++) {
			if (bars.get(i, 0)) {
				g.fillRect(left + i * moduleWidth, y, moduleWidth, height);
			}
		}
	}
}
