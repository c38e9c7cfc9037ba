package se.tortevio.infrastructure.basestation.ir;

/**
 * IR transceiver command types
 */

public enum TransceiverCommands {

    TRX_SETPARAM_COMMANDID(0),
    TRX_GETPARAM_COMMANDID(1),
    TRX_FRAME_COMMANDID(2),
    /**
     * Value 3 is unassigned, so the values differ from ordinal() from here on. Use getValue, never
     * ordinal().
     */
    TRX_TXMASK_COMMANDID(4),
    TRX_WRITEMEM_COMMANDID(5),
    TRX_READMEM_COMMANDID(6),
    TRX_FILLMEM_COMMANDID(7),
    TRX_CALCSUM_COMMANDID(8),
    TRX_GO_COMMANDID(9),
    TRX_RAMTEST_COMMANDID(10),
    TRX_FILTFRAME_COMMANDID(11),
    TRX_LOOPBACK_COMMANDID(12),
    TRX_RXMASK_COMMANDID(13),
    TRX_ASSIGN_COMMANDID(14),
    TRX_ACTIVATE_COMMANDID(15),
    TRX_PING_COMMANDID(16),
    TRX_HWID2_COMMANDID(17),
    TRX_DEBUG_COMMANDID(18),
    TRX_NRFRAME_COMMANDID(19),
     ;
    
    private int val;

    /**
     * Creates enumeration with value.
     * @param val The byte value of the command.
     */
    private TransceiverCommands(final int val) {
        this.val = val;
    }
    
    /**
     * Gets the value of the command.
     * @return The value of the command.
     */
    public byte getValue() {
        // All defined values are below 128, so the narrowing leaves them unchanged and
        // non-negative.
        return (byte)val;
    }
}
