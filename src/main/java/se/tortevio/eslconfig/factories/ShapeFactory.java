/*
 * Turns the string map of a stored gfx entry into a drawable shape. create reads the type, box and
 * foreground colour once, builds a text box, barcode or image from them, and copies the entry's
 * fixed value and multi item property onto it. Missing keys fall back to defaults, while malformed
 * numbers or unknown enum names throw.
 */
package se.tortevio.eslconfig.factories;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.esl.image.shapes.BarcodeAlignment;
import se.tortevio.esl.image.shapes.BarcodeType;
import se.tortevio.esl.image.shapes.DrawShapeBarcode;
import se.tortevio.esl.image.shapes.DrawShapeImage;
import se.tortevio.esl.image.shapes.DrawShapeTextBox;
import se.tortevio.esl.image.shapes.ESLShapeType;
import se.tortevio.esl.image.shapes.HorizontalAnchor;
import se.tortevio.esl.image.shapes.VerticalAnchor;
import se.tortevio.serverapi.ec.ECEslFieldPresGfxEntry;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * Builds the graphics presentation (text box, barcode or image) that a stored gfx entry
 * describes. GFX_TYPE gives the shape; numbers and colours are stored as integers, anchors and
 * types by name, booleans as "true"/"false"; HARDCODEDARG holds a fixed value.
 */
public final class ShapeFactory {

	private ShapeFactory() {
	}

	public static ESLGfxFieldPresentation create(ECEslFieldPresGfxEntry pres, RuleAggregation ruleAggregationItemData,
			RuleAggregation ruleAggregationConvResult) {
		Map<String, String> gfx = pres.getGfxData();
		// A missing GFX_TYPE is read as 0; any number that resolve does not know gives null and
		// fails the whole presentation.
		ESLShapeType type = ESLShapeType.resolve(getInt(gfx, "GFX_TYPE", 0));
		if (type == null) {
			throw new PricerRuntimeException("Internal error. Unknown GFX_TYPE: " + gfx.get("GFX_TYPE"));
		}
		// Absent coordinates or sizes default to 0, so an entry without WIDTH and HEIGHT yields an
		// empty box.
		Rectangle box = new Rectangle(getInt(gfx, "X", 0), getInt(gfx, "Y", 0), getInt(gfx, "WIDTH", 0), getInt(gfx, "HEIGHT", 0));
		// The colour integer is read as packed RGB, e.g. 16711680 (0xFF0000) is opaque red;
		// without FOREGROUND_COLOR the palette is empty.
		List<Color> palette = gfx.get("FOREGROUND_COLOR") == null ? Collections.<Color>emptyList()
				: Collections.singletonList(new Color(getInt(gfx, "FOREGROUND_COLOR", 0)));
		String hardValue = gfx.get("HARDCODEDARG");
		switch (type) {
			case TEXTBOX:
				// Anchor names must match the enum constants exactly or valueOf throws
				// IllegalArgumentException; missing flags read false, as does any text other than
				// "true" in any case.
				DrawShapeTextBox textBox = new DrawShapeTextBox(box,
						HorizontalAnchor.valueOf(gfx.getOrDefault("H_ANCHOR", HorizontalAnchor.LEFT.name())),
						VerticalAnchor.valueOf(gfx.getOrDefault("V_ANCHOR", VerticalAnchor.TOP.name())),
						gfx.get("FONT"), getInt(gfx, "FONT_SIZE", 0), getBoolean(gfx, "BOLD"), getBoolean(gfx, "ITALIC"),
						getBoolean(gfx, "UNDERLINE"), getBoolean(gfx, "WORD_WRAP"), getBoolean(gfx, "SHRINK_TO_FIT"),
						ruleAggregationItemData, ruleAggregationConvResult, palette);
				textBox.setHardValue(hardValue);
				textBox.setMultiProp(pres.getMultiProp());
				return textBox;
			case BARCODE:
				DrawShapeBarcode barcode = new DrawShapeBarcode(
						BarcodeType.valueOf(gfx.getOrDefault("BARCODE_TYPE", BarcodeType.Code128.name())), box,
						ruleAggregationItemData, ruleAggregationConvResult, palette);
				// Alignment is set only when stored, so otherwise the barcode keeps its own
				// default.
				if (gfx.get("ALIGNMENT") != null) {
					barcode.setAlignment(BarcodeAlignment.valueOf(gfx.get("ALIGNMENT")));
				}
				barcode.setHardValue(hardValue);
				barcode.setMultiProp(pres.getMultiProp());
				return barcode;
			// Every other resolved type, not only an explicit image type, becomes an image.
			default:
				DrawShapeImage image = new DrawShapeImage(box, ruleAggregationItemData, ruleAggregationConvResult, palette);
				image.setHardValue(hardValue);
				image.setMultiProp(pres.getMultiProp());
				return image;
		}
	}

	/**
	 * Surrounding spaces are trimmed, but text such as "12.5" or "" makes parseInt throw
	 * NumberFormatException.
	 */
	private static int getInt(Map<String, String> gfx, String key, int def) {
		String value = gfx.get(key);
		return value == null ? def : Integer.parseInt(value.trim());
	}

	private static boolean getBoolean(Map<String, String> gfx, String key) {
		return Boolean.parseBoolean(gfx.get(key));
	}
}
