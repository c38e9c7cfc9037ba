/*
 * Lays out and draws text in a box, using a font built from the stored name, style bits, size and
 * underline flag. draw picks the colour and breaks the text into lines. With shrink to fit on, it
 * lowers the size one point at a time and rebreaks the text until the lines fit or the size
 * reaches 1. The block of lines is placed by the vertical anchor and each line by the horizontal
 * anchor, one line height apart.
 */
package se.tortevio.esl.image.shapes;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.eslconfig.configpojo.ESLGfxFieldPresentation;
import se.tortevio.eslconfig.configpojo.MultiItemPropertyHardCodedPresentationData;
import se.tortevio.serverapi.ec.EslMultiItemProperty;
import se.tortevio.serverapi.enums.RuleAggregation;

/**
 * Text in a box. Lines are placed by the anchors; with word wrap the text breaks at spaces to fit
 * the width, and with shrink to fit the font gets smaller until the text fits the box.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class DrawShapeTextBox extends ESLGfxFieldPresentation implements MultiItemPropertyHardCodedPresentationData {

	private static final long serialVersionUID = 1L;
	private static final String FOREGROUND_COLOR = "FOREGROUND_COLOR";

	private int x;
	private int y;
	private int width;
	private int height;
	private HorizontalAnchor horizontalAnchor;
	private VerticalAnchor verticalAnchor;
	private String fontName;
	private int fontSize;
	private boolean bold;
	private boolean italic;
	private boolean underline;
	private boolean wordWrap;
	private boolean shrinkToFit;
	private Color foregroundColor;
	private String hardValue;
	private EslMultiItemProperty multiProp;

	/** For reading the shape back from JSON. */
	private DrawShapeTextBox() {
		super(null, null);
	}

	public DrawShapeTextBox(Rectangle box, HorizontalAnchor horizontalAnchor, VerticalAnchor verticalAnchor, String fontName,
			int fontSize, boolean bold, boolean italic, boolean underline, boolean wordWrap, boolean shrinkToFit,
			RuleAggregation ruleAggregationItemData, RuleAggregation ruleAggregationConvResult, List<Color> palette) {
		super(ruleAggregationItemData, ruleAggregationConvResult);
		this.x = box.x;
		this.y = box.y;
		this.width = box.width;
		this.height = box.height;
		this.horizontalAnchor = horizontalAnchor;
		this.verticalAnchor = verticalAnchor;
		this.fontName = fontName;
		this.fontSize = fontSize;
		this.bold = bold;
		this.italic = italic;
		this.underline = underline;
		this.wordWrap = wordWrap;
		this.shrinkToFit = shrinkToFit;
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
		return new String[] { "X", "Y", "WIDTH", "HEIGHT", "H_ANCHOR", "V_ANCHOR", "FONT", "FONT_SIZE", "BOLD", "ITALIC",
				"UNDERLINE", "WORD_WRAP", "SHRINK_TO_FIT", FOREGROUND_COLOR };
	}

	@JsonIgnore
	@Override
	public ESLShapeType getShapeType() {
		return ESLShapeType.TEXTBOX;
	}

	@JsonIgnore
	@Override
	public String[] getColorFields() {
		return new String[] { FOREGROUND_COLOR };
	}

	@Override
	public void validate() {
	}

	@Override
	public void draw(Graphics2D g, String text, Map<String, Object> overriddenProperties, EslFileService fileService) {
		// Only a Color stored under FOREGROUND_COLOR replaces the stored colour for this drawing.
		Object color = overriddenProperties == null ? null : overriddenProperties.get(FOREGROUND_COLOR);
		g.setColor(color instanceof Color ? (Color) color : foregroundColor);
		int size = fontSize;
		Font font = font(size);
		List<String> lines = lines(g.getFontMetrics(font), text);
		// The lines are rebuilt at each size because wrapping depends on the font's widths. For
		// example, if size 12 gives a 30 pixel block in a 26 pixel box, the loop tries 11, then
		// 10, and stops at the first size where the height and every line width fit. At size 1 it
		// stops even if the text still overflows.
		while (shrinkToFit && size > 1 && !fits(g.getFontMetrics(font), lines)) {
			font = font(--size);
			lines = lines(g.getFontMetrics(font), text);
		}
		g.setFont(font);
		// The metrics are read after setFont, so they match the final font used for drawing.
		FontMetrics metrics = g.getFontMetrics();
		// The block height is line height times line count. For example, 3 lines of 14 pixels
		// centred in a 60 pixel box start at y + 9.
		int textHeight = metrics.getHeight() * lines.size();
		int top;
		switch (verticalAnchor) {
		case CENTER:
			top = y + (height - textHeight) / 2;
			break;
		case BOTTOM:
			// Text taller than the box gets a top above y here and rises past the top of the box.
			top = y + height - textHeight;
			break;
		default:
			top = y;
			break;
		}
		for (String line : lines) {
			int lineWidth = metrics.stringWidth(line);
			int left;
			switch (horizontalAnchor) {
			case CENTER:
				// Each line is centred on its own, so lines of different widths share a centre,
				// not a left edge.
				left = x + (width - lineWidth) / 2;
				break;
			case RIGHT:
				left = x + width - lineWidth;
				break;
			default:
				left = x;
				break;
			}
			// drawString takes the baseline, so the ascent is added to put the top of the line at
			// top.
			g.drawString(line, left, top + metrics.getAscent());
			top += metrics.getHeight();
		}
	}

	private Font font(int size) {
		// The style is an OR of bits; for example, bold and italic give Font.BOLD | Font.ITALIC.
		Font font = new Font(fontName, (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), size);
		if (underline) {
			// Underline is a text attribute, not a style bit, so it is added by deriving the font.
			font = font.deriveFont(Collections.singletonMap(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON));
		}
		return font;
	}

	private boolean fits(FontMetrics metrics, List<String> lines) {
		// The text fits only if the whole block of lines is within the height and every line is
		// within the width; the anchors play no part.
		if (metrics.getHeight() * lines.size() > height) {
			return false;
		}
		for (String line : lines) {
			if (metrics.stringWidth(line) > width) {
				return false;
			}
		}
		return true;
	}

	/** The text's own lines, each broken at spaces to fit the width when word wrap is on. */
	private List<String> lines(FontMetrics metrics, String text) {
		List<String> result = new ArrayList<>();
		// The -1 limit keeps trailing empty strings, so text ending in a newline gets a final
		// empty line; for example, "A\n" gives "A" and "".
		for (String paragraph : text.split("\n", -1)) {
			if (!wordWrap) {
				result.add(paragraph);
				continue;
			}
			StringBuilder line = new StringBuilder();
			// split(" ") keeps the empty strings between repeated spaces, so "a  b" yields an
			// empty word and the line keeps both spaces.
			for (String word : paragraph.split(" ")) {
				// A line breaks only when it already holds text. A single word wider than the box
				// therefore stays alone on its own line, unbroken.
				if (line.length() > 0 && metrics.stringWidth(line + " " + word) > width) {
					result.add(line.toString());
					line.setLength(0);
				}
				if (line.length() > 0) {
					line.append(' ');
				}
				line.append(word);
			}
			// The last line of each paragraph is always added, so an empty paragraph gives one
			// empty line.
			result.add(line.toString());
		}
		return result;
	}
}
