/*
 * Casts the input to String and wraps it in a Subcell with no null check, so null reaches the
 * Subcell constructor.
 */
package se.tortevio.interfaces.rmi.converters;

import org.apache.commons.beanutils.Converter;

import se.tortevio.basesupport.pojo.labelinfo.Subcell;

public class SubcellConverter implements Converter {

    @Override
    public Object convert(Class c, Object o) {
        return new Subcell( (String) o );
    }
    
}
