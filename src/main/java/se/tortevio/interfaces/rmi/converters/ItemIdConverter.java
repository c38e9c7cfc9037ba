/*
 * Casts the input to String and wraps it in an ItemId; unlike ConfigIdConverter there is no null
 * short-circuit, so null reaches the ItemId constructor.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.basesupport.pojo.iteminfo.ItemId;

public class ItemIdConverter implements Converter {

    @Override
    public Object convert(Class c, Object o) {
       
        return new ItemId( (String) o );
    }
    
}
