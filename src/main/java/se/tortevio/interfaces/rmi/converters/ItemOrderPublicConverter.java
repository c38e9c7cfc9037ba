/*
 * Converts an internal item-order bean into the public ItemOrder bean of the release set at
 * construction. convert chooses an empty 4.7 or 5.0 target from version. BeanUtils copies each
 * readable source property into the matching writable target property, and the injected
 * ConvertUtilsBean converts each value to the target property's type.
 */
package se.tortevio.interfaces.rmi.converters;

import java.beans.ConstructorProperties;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.interfaces.public_4_7.ItemOrder_4_7;
import se.tortevio.interfaces.public_5_0.ItemOrder_5_0;

public class ItemOrderPublicConverter implements PublicApiConverter {
    
    private static final Logger log = LogManager.getLogger(ItemOrderPublicConverter.class);

    private final ConvertUtilsBean cub;
    /**
     * Decides which release class is instantiated; it never changes after construction.
     */
    private final Version version;
    
    @Override
    public Object convert(Class c, Object o) {
        
        if(o == null)
            return null;
        
        Object converted = null;
        
        switch (version) {
            case R4_7:
                converted = new ItemOrder_4_7();
                break;
            case R5_0:
                converted = new ItemOrder_5_0();
                break;
        }
        
        // A new BeanUtilsBean wraps cub on every call, so the converters registered in cub govern
        // the copy instead of the global BeanUtils ones.
        final BeanUtilsBean copier = new BeanUtilsBean(cub);
        
        try {
            copier.copyProperties(converted, o);
            
        } catch (IllegalAccessException | InvocationTargetException ex) {
            log.error("L65677 : Error when copying properties.", ex);
            // The reflection failure is logged with its stack trace, and callers see only an
            // IllegalArgumentException with the message.
            throw new IllegalArgumentException("Error when copying properties: " + ex.getMessage() );
        }
        
        return converted;
    }
    
    @ConstructorProperties({"cub", "version"})
    public ItemOrderPublicConverter(ConvertUtilsBean cub,
            Version version) {
        this.cub = cub;
        this.version = version;
    }
}
