/*
 * JAXB binding of an images element that holds any number of WelcomeImage children, each with a
 * name attribute.
 */
package se.tortevio.settings;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "images", propOrder = {"welcomeImage"})
public class Images {

    @XmlElement(name = "WelcomeImage")
    protected List<WelcomeImage> welcomeImage;

    // Creates the list on first call, so it never returns null. There is no setter, so entries are
    // added through the returned list.
    public List<WelcomeImage> getWelcomeImage() {
        if (welcomeImage == null) {
            welcomeImage = new ArrayList<WelcomeImage>();
        }
        return welcomeImage;
    }

}
