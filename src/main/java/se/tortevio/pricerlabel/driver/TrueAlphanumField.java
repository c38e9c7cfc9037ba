/*
 * Overrides only getFontName, so AlphanumField.getBits looks up the stored font; a font missing
 * from the DeviceFile fails as UnknownFont.
 */
package se.tortevio.pricerlabel.driver;

import java.util.List;

/**
 * An alphanumeric field drawn with a font of its own instead of "Alpha".
 */
public class TrueAlphanumField extends AlphanumField {

	private final String font;

	public TrueAlphanumField(SegmentFieldName name, List<int[]> positions, String font) {
		super(name, positions);
		this.font = font;
	}

	public String getFont() {
		return font;
	}

	@Override
	protected String getFontName() {
		return font;
	}
}
