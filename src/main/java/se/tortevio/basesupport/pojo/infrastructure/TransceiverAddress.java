/*
 * Holds a transceiver's port and cable index counted from 0, and converts them to the 1-based
 * database form, to two text forms and to the packed address byte. Database reads go through
 * createInstanceFromDB and writes go through the ForDB getters, so the offset of 1 is applied in
 * one place. Lombok makes equality and hashCode depend on both fields.
 */
package se.tortevio.basesupport.pojo.infrastructure;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The address of a transceiver on its basestation: the port number and the index on the cable,
 * both counted from 0. The database counts both from 1.
 */
@Data
@AllArgsConstructor
public class TransceiverAddress implements Serializable {

    private static final long serialVersionUID = 1L;

    private int portNo;
    private int cableIndex;

    /**
     * The address of the values stored in the database, which count from 1.
     */
    public static TransceiverAddress createInstanceFromDB(int portNoDB, int cableIndexDB) {
        // Example: the database values 3 and 2 give portNo 2 and cableIndex 1, which print as
        // "3:2" in the database form and "2:1" in the 0-based form.
        return new TransceiverAddress(portNoDB - 1, cableIndexDB - 1);
    }

    public int getPortNoForDB() {
        return portNo + 1;
    }

    public int getCableIndexForDB() {
        return cableIndex + 1;
    }

    /**
     * The address as it is stored and shown, counted from 1: "port:cable".
     */
    public String getTrxAddressDB() {
        return getPortNoForDB() + ":" + getCableIndexForDB();
    }

    /**
     * The address counted from 0: "port:cable".
     */
    public String getTrxAddress() {
        return portNo + ":" + cableIndex;
    }

    /**
     * The address byte of the basestation frames, laid out as the basestation reports a
     * transceiver in its replies (PLFTResponseDataImpl): the port in bits 0-4, the cable index in
     * bits 5-6.
     */
    public byte getTRXAddressData() {
        // Example: port 2 and cable 1 give (1 << 5) | 2 = 34. Only the port is masked, to 5 bits.
        return (byte) ((cableIndex << 5) | (portNo & 0x1F));
    }

    /**
     * Orders by port number, then by cable index.
     */
    public int compare(TransceiverAddress a1, TransceiverAddress a2) {
        int result = Integer.compare(a1.portNo, a2.portNo);
        return result != 0 ? result : Integer.compare(a1.cableIndex, a2.cableIndex);
    }
}
