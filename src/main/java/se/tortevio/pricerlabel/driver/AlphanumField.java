/*
 * Turns a string into the list of segment bits to switch on. getBits first checks the length, then
 * fetches the font from the DeviceFile by the name that getFontName gives, which subclasses may
 * override. It then maps each character through the font onto the segments of its position.
 * activateAll ignores the font and returns every segment of every position, in position order.
 */
package se.tortevio.pricerlabel.driver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import se.tortevio.esl.driver.SegmentFont;
import se.tortevio.pricerlabel.exception.SegmentDataGenerationException;
import se.tortevio.pricerlabel.exception.SegmentDataGenerationException.GenerationErrorType;

/**
 * A field of character positions drawn with the driver font "Alpha". Each position lists the bit
 * numbers of its segments; the font maps a character code to a pattern of '1' and '0', one per
 * segment in the same order. The value is right aligned, as prices are.
 */
public class AlphanumField implements DeviceField {

	public static final String ALPHA_FONT = "Alpha";

	private final SegmentFieldName name;
	private final List<int[]> positions;

	public AlphanumField(SegmentFieldName name, List<int[]> positions) {
		this.name = name;
		this.positions = positions;
	}

	@Override
	public SegmentFieldName getName() {
		return name;
	}

	@Override
	public int getNoOfChars() {
		return positions.size();
	}

	protected String getFontName() {
		return ALPHA_FONT;
	}

	@Override
	public List<Integer> getBits(String value, DeviceFile deviceFile) throws SegmentDataGenerationException {
		// An empty value passes this check and yields an empty list, not null.
		if (value.length() > positions.size()) {
			throw new SegmentDataGenerationException(GenerationErrorType.DataTooLong,
					"Value <" + value + "> longer than " + positions.size() + " characters.");
		}
		SegmentFont font = deviceFile.getFont(getFontName());
		if (font == null) {
			throw new SegmentDataGenerationException(GenerationErrorType.UnknownFont, "Unknown font " + getFontName());
		}
		Map<Integer, String> fontMap = font.getFontMap();
		List<Integer> bits = new ArrayList<>();
		// Right alignment: a 2-character value in a 5-position field fills positions 3 and 4, so
		// positions 0 to 2 stay dark.
		int offset = positions.size() - value.length();
		for (int i = 0; i < value.length(); i++) {
			// The font map is keyed by the character's numeric code, not by a String.
			String pattern = fontMap.get((int) value.charAt(i));
			if (pattern == null) {
				throw new SegmentDataGenerationException(GenerationErrorType.UnknownCharacter,
						"Character '" + value.charAt(i) + "' not in font " + getFontName());
			}
			int[] segments = positions.get(offset + i);
			// Runs to the shorter of the two, so a short pattern leaves the trailing segments off
			// and extra pattern digits are ignored.
			for (int s = 0; s < segments.length && s < pattern.length(); s++) {
				if (pattern.charAt(s) == '1') {
					bits.add(segments[s]);
				}
			}
		}
		// Bits are collected character by character and segment by segment, so their order follows
		// the layout.
		return bits;
	}

	@Override
	public List<Integer> activateAll() {
		List<Integer> bits = new ArrayList<>();
		for (int[] segments : positions) {
			for (int bit : segments) {
				bits.add(bit);
			}
		}
		return bits;
	}
}
