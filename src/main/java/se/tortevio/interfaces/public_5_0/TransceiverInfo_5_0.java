/*
 * Returned by getTransceivers and nested in SubcellInfo_5_0. Nearly every field is a String, so
 * typed values such as cableDelay, threshold and iqOffset reach clients as text.
 */
package se.tortevio.interfaces.public_5_0;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Public 5.0 view of a transceiver, copied from the internal TransceiverInfo; every text property goes through TransceiverStringConverter.
 */
@Data
@NoArgsConstructor
public class TransceiverInfo_5_0 implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the port:cable text, for example "2:5" for port 2 with cable index 5.
     */
    private String address;
    private String basestationName;
    private String hardwareID;
    private String softwareID;
    private String state;
    private Date failTime;
    private String hwStatus;
    private String cableDelay;
    private String ledChainStatus;
    private String thresholdMultiplier;
    private String type;
    private String parType;
    private String threshold;
    private String iqOffset;
    /**
     * Spelled as it stands; the Lombok accessor is isFaultyDueToThreshhold, so renaming the field
     * also renames the public accessor.
     */
    private boolean faultyDueToThreshhold;
    private String location;
}
