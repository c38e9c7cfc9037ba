/*
 * Serializable value pairing a firmware version with a hardware revision; Lombok generates
 * accessors, equality and both constructors.
 */
package se.tortevio.esl.type;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class EslFirmwareVersion implements Serializable {

    /**
     * Java short is signed, so stored values above 32767 read back negative.
     */
    private short firmwareVersion;
    private byte hardwareRevision;

}
