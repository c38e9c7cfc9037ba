/*
 * Turns a public-API property id of the configured release into an internal PropertyId with the
 * same number. A 5.0 name is copied as is. A 4.7 name first goes through
 * saveNamePreservingR47Behavior, which rewrites one legacy location name and leaves all others
 * alone.
 */
package se.tortevio.interfaces.rmi.converters;

import java.beans.ConstructorProperties;

import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.interfaces.public_4_7.PropertyId_4_7;
import se.tortevio.interfaces.public_5_0.PropertyId_5_0;
import se.tortevio.interfaces.rmi.PricerPublicAPIRmiImpl_4_7;

public class PropertyIdConverter implements PublicApiConverter {
    
    private final Version version;
    
    @Override
    public Object convert(Class c, Object o) {
        
        if(o == null)
            return null;
        
        final PropertyId internalProp;
        
        // o must be an instance of the configured release's class, or the cast throws
        // ClassCastException.
        switch (version) {
            case R5_0:
                final PropertyId_5_0 prop = (PropertyId_5_0) o; 
                internalProp = new PropertyId( prop.getName(), prop.getNumber() );
                break;
                
            case R4_7:
                final PropertyId_4_7 propR47 = (PropertyId_4_7) o;                
                internalProp = new PropertyId( saveNamePreservingR47Behavior(propR47), propR47.getNumber() );
                break;
                
            default:
                internalProp = null;                
                
        }
        
        return internalProp;
    }

    // Maps the 4.7 LOCATIONID name to PLLOCATION, other names pass through unchanged
    private String saveNamePreservingR47Behavior(PropertyId_4_7 prop) {
        
        // Matching ignores case, so "locationid" and "LOCATIONID" both become "PLLOCATION"; a null
        // name fails the match and is returned as null.
        if(PricerPublicAPIRmiImpl_4_7.PlLocation47.LOCATIONID.name().equalsIgnoreCase(prop.getName())) {
            return PricerPublicAPIRmiImpl_4_7.PlLocation47.PLLOCATION.name();
        }
        
        return prop.getName();
        
    }
    
    @ConstructorProperties({"version"})
    public PropertyIdConverter(Version version) {
        this.version = version;
    }
}
