/*
 * Turns a font's XML character table into a map from character code to segment pattern, the form a
 * SegmentFont holds. Every char element anywhere in the document counts, in document order,
 * whatever its parent is.
 */
package se.tortevio.esl.driver;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the character table of a segment font:
 * <pre>
 * &lt;characters&gt;
 *   &lt;char code="48" segments="1111110"/&gt;
 *   ...
 * &lt;/characters&gt;
 * </pre>
 * code is the character code, segments says for each segment of a position whether it is on.
 */
public class CharacterInfoXMLReader {

    public Map<Integer, String> loadCharInfoFromXMLFile(InputStream is)
            throws ParserConfigurationException, IOException, SAXException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // external entities are not resolved
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Document document = factory.newDocumentBuilder().parse(is);

        Map<Integer, String> result = new HashMap<>();
        NodeList chars = document.getElementsByTagName("char");
        for (int i = 0; i < chars.getLength(); i++) {
            Element c = (Element) chars.item(i);
            // getAttribute returns an empty string for a missing attribute, so a missing or
            // non-numeric code throws NumberFormatException. A repeated code keeps the last
            // pattern; for example, two entries for 48 leave the later segments string.
            result.put(Integer.parseInt(c.getAttribute("code").trim()), c.getAttribute("segments").trim());
        }
        return result;
    }
}
