/*
 * Serializable bean whose getters, setters, equals, hashCode and toString come from Lombok's
 * @Data; with only the no-argument constructor, every field is filled through setters.
 */
package se.tortevio.interfaces.public_4_7;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Public 4.7 view of a base station, copied property by property from the internal BasestationInfo.
 */
@Data
@NoArgsConstructor
public class BaseStationInfo_4_7 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String address;
    private String hwId;
    private String swId;
    private String state;
    private Date failTime;
    /**
     * Boxed Long, so the timestamp may be null, unlike the primitive fields, which default to
     * false or 0.
     */
    private Long infraHeavyTimeStamp;
    private boolean licenseEnabled;
    private String typeDescription;
    private String infraType;
    private String alias;
    private int numOfPorts;
    private boolean supportedByLicense;
}
