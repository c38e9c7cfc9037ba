/*
 * Turns a public-API property value of the configured release into an internal PropertyValue. The
 * nested id's name and number are rebuilt as a new internal PropertyId, and the value is kept
 * unchanged. Unlike PropertyIdConverter, a 4.7 name is not rewritten here, so an id named
 * LOCATIONID stays LOCATIONID.
 */
package se.tortevio.interfaces.rmi.converters;

import java.beans.ConstructorProperties;

import se.tortevio.basesupport.pojo.general.PropertyId;
import se.tortevio.basesupport.pojo.general.PropertyValue;
import se.tortevio.interfaces.public_4_7.PropertyValue_4_7;
import se.tortevio.interfaces.public_5_0.PropertyValue_5_0;

public class PropertyValueConverter implements PublicApiConverter {
    private final Version version;
    
    @Override
    public Object convert(Class c, Object o) {
        
        if(o == null)
            return null;
        
        final PropertyValue internalProp;
        
        // The cast to the release's class throws ClassCastException when o belongs to the other
        // release.
        switch (version) {
            case R4_7:
                final PropertyValue_4_7 prop47 = (PropertyValue_4_7) o; 
                internalProp = new PropertyValue( new PropertyId
                        (prop47.getId().getName(), prop47.getId().getNumber()), prop47.getValue());
                break;
                
            case R5_0:
                final PropertyValue_5_0 prop50 = (PropertyValue_5_0) o;
                internalProp = new PropertyValue( new PropertyId
                        (prop50.getId().getName(), prop50.getId().getNumber()), prop50.getValue());
                break;                
                
            default:
                internalProp = null;                
                
        }
        
        return internalProp;
    }
    
    @ConstructorProperties({"version"})
    public PropertyValueConverter(Version version) {
        this.version = version;
    }
}
