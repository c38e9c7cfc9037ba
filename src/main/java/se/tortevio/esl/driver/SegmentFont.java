/*
 * Wraps a map from character code to pattern, as CharacterInfoXMLReader produces, as a
 * serializable font. The map is kept as given, not copied, so later changes to it show through the
 * getter.
 */
package se.tortevio.esl.driver;

import java.io.Serializable;
import java.util.Map;

/**
 * A font of a segment label: for each character code, which segments of a character position are
 * on, as a string of '1' and '0' in segment order.
 */
public class SegmentFont implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Integer, String> fontMap;

    public SegmentFont(Map<Integer, String> fontMap) {
        this.fontMap = fontMap;
    }

    public Map<Integer, String> getFontMap() {
        return fontMap;
    }
}
