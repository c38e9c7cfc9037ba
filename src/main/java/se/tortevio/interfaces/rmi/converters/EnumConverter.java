/*
 * BeanUtils Converter for int targets. convert ignores the class argument and branches on the
 * source's runtime type, testing Enum and ConfigId before Number.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.serverapi.ec.ConfigId;

/**
 * Fills int properties of the public classes: an enum gives its ordinal, a ConfigId its id and a
 * number its int value. null gives 0, the default of an int.
 */
public class EnumConverter implements Converter {

    @Override
    public Object convert(Class c, Object o) {

        // An Integer 0 is the same value as the first constant's ordinal, so clients cannot tell
        // null from that constant.
        if(o == null)
            return 0;

        // For an enum declared A, B, C, the value C gives 2, so reordering constants changes what
        // clients receive.
        if(o instanceof Enum)
            return ((Enum<?>) o).ordinal();

        if(o instanceof ConfigId)
            return ((ConfigId) o).getId();

        if(o instanceof Number)
            return ((Number) o).intValue();

        // A text that is not a number fails here with NumberFormatException.
        return Integer.valueOf( o.toString().trim() );
    }

}
