/*
 * Wraps a String input in an ItemPropertyName and returns null for null input; a non-String input
 * throws ClassCastException.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyName;

public class ItemPropertyNameConverter implements Converter {

    @Override
    public Object convert(Class c, Object o) {
        
        if(o == null)
            return null;
        
        return new ItemPropertyName( (String) o );
    }
    
}
