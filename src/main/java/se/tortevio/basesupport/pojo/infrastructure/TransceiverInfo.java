/*
 * Carries everything the public API reports about one transceiver, in one flat serializable Lombok
 * bean.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;
import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;

import se.tortevio.basesupport.pojo.globalenum.TransceiverState;

/**
 * Information on one transceiver, for the public API.
 */
@Data
@AllArgsConstructor
public class TransceiverInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Lombok's all-args constructor takes the fields in declaration order, so reordering them
     * reorders its parameters. Several neighbouring fields share the String or int type, so
     * callers would still compile.
     */
    private TransceiverAddress address;
    private BasestationName basestationName;
    private String hardwareID;
    private String softwareID;
    private TransceiverState state;
    private Date failTime;
    private String hwStatus;
    private int cableDelay;
    private String ledChainStatus;
    private int thresholdMultiplier;
    private String type;
    private String parType;
    private int threshold;
    private String iqOffset;
    private boolean faultyDueToThreshhold;
    private TransceiverLocation location;
}
