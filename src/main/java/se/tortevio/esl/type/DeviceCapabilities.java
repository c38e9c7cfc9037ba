package se.tortevio.esl.type;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import se.tortevio.esl.driver.DeviceFieldCapabilities;
import se.tortevio.pricerlabel.driver.DeviceFile;

/**
 * Stores the capabilities of one ESL hardware type.
 */
@Getter @Setter @NoArgsConstructor @AllArgsConstructor
@ToString(callSuper = false)
public class DeviceCapabilities implements Serializable {

    private static final long serialVersionUID = 1L;
    private EslDriverType driverType;
    private List<DeviceFieldCapabilities> fields;
    private byte[] eslImage;
    private byte[] segmentImageDriver;
    private DeviceFile deviceFile;

    /**
     * Returns the same list as getFields(); Jackson ignores it so the fields are not serialized
     * twice.
     */
    @JsonIgnore
    public List<DeviceFieldCapabilities> getFieldCapabilities() {
        return this.fields;
    }

    /**
     * Returns the capabilities of a field identified by an attribute name.
     * @param name attribute name of the field
     * @return attributes of the field
     */
    public DeviceFieldCapabilities getDeviceField(String name) {
        // Returns the first field whose name matches, or null when none does.
        for (DeviceFieldCapabilities f : this.fields) {
            if (f.getFieldName().getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Hashes only driverType to stay consistent with equals; driverType must be set before the
        // object goes into a hash collection.
        return this.driverType.hashCode();
    }

    /** Two capabilities are equal when they describe the same driver type. */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance never equals a DeviceCapabilities.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DeviceCapabilities other = (DeviceCapabilities) obj;
        return Objects.equals(this.driverType, other.driverType);
    }

}
