/*
 * Turns transceiver-related values into text for the String fields of TransceiverInfo_5_0. It
 * tests TransceiverAddress and then BasestationName before falling back to toString.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverAddress;

/**
 * Text form of the transceiver properties: an address reads "port:cable" (the form that the
 * subcell listings match transceivers by), a base station name its plain name, anything else its
 * toString. null stays null.
 */
public class TransceiverStringConverter implements Converter {

    @Override
    public Object convert(Class c, Object o) {

        if(o == null)
            return null;

        if(o instanceof TransceiverAddress) {
            TransceiverAddress address = (TransceiverAddress) o;
            // Port 4 with cable index 2 gives "4:2"; string concatenation turns both parts into
            // text.
            return address.getPortNo() + ":" + address.getCableIndex();
        }

        if(o instanceof BasestationName)
            return ((BasestationName) o).getName();

        // Any other value, a plain String included, passes through toString, so a String comes
        // back unchanged.
        return o.toString();
    }

}
