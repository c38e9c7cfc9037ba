/*
 * Holds a label register's fixed id and checksum, plus the checksum of the last frame sent to it,
 * which is the only value that can change.
 */
package se.tortevio.pricerlabel;

import java.beans.ConstructorProperties;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class PLRegister {

    private final byte registerId;
    @Setter
    private String lastSentFrameChksum;
    private final int eslChkSum;

    /**
     * The names map the parameters to properties, since id and chkSum differ from the field names.
     */
    @ConstructorProperties({"registerId", "lastSentFrameChksum", "eslChkSum"})
    public PLRegister(byte id, String chkSum, int eslChkSum) {
        registerId = id;
        lastSentFrameChksum = chkSum;
        this.eslChkSum = eslChkSum;
    }
}
