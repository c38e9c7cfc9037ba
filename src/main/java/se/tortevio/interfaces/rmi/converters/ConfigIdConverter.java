/*
 * Wraps an Integer input in a ConfigId and ignores the requested class; null stays null and any
 * non-Integer input throws ClassCastException.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.serverapi.ec.ConfigId;

public class ConfigIdConverter implements Converter {

    @Override
    public Object convert(Class c, Object o) {
        
        if(o == null)
            return null;
        
        return new ConfigId( (Integer) o );
        
    }
    
}
