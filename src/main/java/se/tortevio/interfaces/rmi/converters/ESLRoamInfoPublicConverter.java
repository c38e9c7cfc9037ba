/*
 * Converts an internal roaming-info bean into the public ESLRoamInfo bean of the release given at
 * construction. convert picks an empty 4.7 or 5.0 target from version. BeanUtils then copies each
 * readable source property into the same-named writable target property, and the injected
 * ConvertUtilsBean turns each value into the target property's type.
 */
package se.tortevio.interfaces.rmi.converters;

import java.beans.ConstructorProperties;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.beanutils.BeanUtilsBean;
import org.apache.commons.beanutils.ConvertUtilsBean;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.interfaces.public_4_7.ESLRoamInfo_4_7;
import se.tortevio.interfaces.public_5_0.ESLRoamInfo_5_0;

public class ESLRoamInfoPublicConverter implements PublicApiConverter {
    
    private static final Logger log = LogManager.getLogger(ESLRoamInfoPublicConverter.class);

    private final ConvertUtilsBean cub;
    /**
     * Selects the target class, and is fixed for the converter's lifetime.
     */
    private final Version version;
    
    @Override
    public Object convert(Class c, Object o) {
        
        if(o == null)
            return null;
        
        Object converted = null;
        
        switch (version) {
            case R4_7:
                converted = new ESLRoamInfo_4_7();
                break;
            case R5_0:
                converted = new ESLRoamInfo_5_0();
                break;
        }
        
        // Built for each call around cub instead of the BeanUtils default instance, so the copy
        // uses the converters registered in cub.
        final BeanUtilsBean copier = new BeanUtilsBean(cub);
        
        try {
            copier.copyProperties(converted, o);
            
        } catch (IllegalAccessException | InvocationTargetException ex) {
            log.error("L65678 : Error when copying properties.", ex);
            // Reflection errors are logged with the full cause and then surface as an unchecked
            // exception that carries only the message text.
            throw new IllegalArgumentException("Error when copying properties: " + ex.getMessage() );
        }
        
        return converted;
    }
    
    @ConstructorProperties({"cub", "version"})
    public ESLRoamInfoPublicConverter(ConvertUtilsBean cub,
                                      Version version) {
        this.cub = cub;
        this.version = version;
    }
}
