/*
 * Names each IR command byte with an enum constant and the number of data bytes that command
 * carries, so a frame's expected length can be found from its command byte. getDMIRCommand turns a
 * received byte into a constant, and getMinSize adds the fixed overhead from getBaseSize to the
 * constant's data size.
 */
package se.tortevio.framecodec;

public enum IRCommand {

    /**
     * Each constant is declared as (command byte, data size in bytes). The byte must match the
     * case for the same constant in getDMIRCommand, because that switch repeats the codes instead
     * of reading these fields.
     */
    SE(					(byte) 0x00, 0),                //0x00
    SEL(				(byte) 0x01, 0),                //0x01
    SEt(				(byte) 0x02, 0),                //0x02
    SYNCH(				(byte) 0x03, 0),                //0x03
    FLASHONE(			(byte) 0x04, 0),                //0x04
    FLASHONEt(			(byte) 0x05, 0),                //0x05
    BUTTONn(			(byte) 0x06, 0),                //0x06
    EXDEV(				(byte) 0x07, 0),                //0x07
    FLASHALL(			(byte) 0x08, 0),                //0x08
    FLASHALLt(			(byte) 0x09, 0),                //0x09
    DISPLAY_CTRL(		(byte) 0x0A, 0),                //0x0A
    FLASHANYt(			(byte) 0x0B, 0),                //0x0B
    /**
     * From here through WATCHDOG each command carries two data bytes. Commands with a size of zero
     * have a minimum frame size equal to the base size of 11.
     */
    LDKEY(				(byte) 0x0C, 2),                //0x0C
    LD2BYTE(			(byte) 0x0D, 2),                //0x0D
    LDMASTKEY(			(byte) 0x0E, 2),                //0x0E
    DMEM(				(byte) 0x0F, 2),                //0x0F
    LDACC(				(byte) 0x10, 2),                //0x10
    LDSYSPAR(			(byte) 0x11, 2),                //0x11
    LDBMODE(			(byte) 0x12, 2),                //0x12
    WATCHDOG(			(byte) 0x13, 2),                //0x13
    LOBAT(				(byte) 0x14, 0),                //0x14
    LOWLIGHT(			(byte) 0x15, 0),                //0x15
    COMSETUP(			(byte) 0x16, 3),                //0x16
    PING(				(byte) 0x17, 0),                //0x17
    FLASHOFF(			(byte) 0x18, 0),                //0x18
    FLASHOFFt(			(byte) 0x19, 0),                //0x19
    CHKFLG(				(byte) 0x1A, 0),                //0x1A
    T_MODE(				(byte) 0x1B, 0),                //0x1B
    /**
     * The two address-loading commands carry eight data bytes each, so their minimum frame size is
     * 8 + 11 = 19.
     */
    LDADDR_NR(			(byte) 0x1C, 8),                //0x1C
    LDADDR_R(			(byte) 0x1D, 8),                //0x1D
    RSTPMODE(			(byte) 0x1F, 0),                //0x1F
    PRCOK2(				(byte) 0x20, 0),                //0x20
    PRCNOK2(			(byte) 0x21, 0),                //0x21
    CH2BYTEOKn(			(byte) 0x22, 0),                //0x22
    CH2BYTENOKn(		(byte) 0x23, 0),                //0x23
    SCROLL1nt(			(byte) 0x26, 0),                //0x26
    SCROLL2nt(			(byte) 0x27, 0),                //0x27
    SHOW2(				(byte) 0x28, 0),                //0x28
    SHOW2L(				(byte) 0x29, 0),                //0x29
    SHOW2S(				(byte) 0x2A, 0),                //0x2A
    SHOWnt(				(byte) 0x2B, 0),                //0x2B
    PRCOK1(				(byte) 0x2C, 0),                //0x2C
    PRCNOK1(			(byte) 0x2D, 0),                //0x2D
    SEALL(				(byte) 0x30, 0),                //0x30
    SEALLL(				(byte) 0x31, 0),                //0x31
    /**
     * The load-data commands carry 23 data bytes. For LDDATA1 that gives 23 + 11 = 34, the frame
     * length wrapDMPayloadInLDData1 in Utils builds for a 23-byte payload.
     */
    LDDATA1(			(byte) 0x34, 23),               //0x34
    LDDATA1_FA(			(byte) 0x35, 23),               //0x35
    LDDATA1_F1(			(byte) 0x36, 23),               //0x36
    LDDATA1_NF(			(byte) 0x37, 23),               //0x37
    LDDATA2(			(byte) 0x38, 23),               //0x38
    LDDATAn(			(byte) 0x39, 23),               //0x39
    LDPAGEn(			(byte) 0x3A, 32),               //0x3A
    CPMEM(				(byte) 0x3B, 16),               //0x3B
    BATOK(				(byte) 0x3C, 0),                //0x3C
    HIGHLIGHT(			(byte) 0x3D, 0),                //0x3D
    BEEP(				(byte) 0x3F, 0),                //0x3F
    /**
     * getDMIRCommand also returns this constant for (byte) 0xFF, because that byte is -1 and has
     * no case.
     */
    NOT_A_IR_COMMAND(	(byte) 0xFF, 0);                // 0xFF, not a real IR Command, for internal handling only.

    private final byte cmd;
    private final int dataSize;

    IRCommand(byte cmd, int dataSize) {
        this.cmd = cmd;
        this.dataSize = dataSize;
    }

    /**
     * Matches the byte against a switch. Gaps such as 0x1E, 0x24 and 0x3E, every byte above 0x3F
     * and every negative byte fall to the default branch. Callers therefore get NOT_A_IR_COMMAND
     * rather than null or an exception.
     */
    public static IRCommand getDMIRCommand(byte cmd) {
        switch (cmd) {
            case 0x00: return SE;
            case 0x01: return SEL;
            case 0x02: return SEt;
            case 0x03: return SYNCH;
            case 0x04: return FLASHONE;
            case 0x05: return FLASHONEt;
            case 0x06: return BUTTONn;
            case 0x07: return EXDEV;
            case 0x08: return FLASHALL;
            case 0x09: return FLASHALLt;
            case 0x0A: return DISPLAY_CTRL;
            case 0x0B: return FLASHANYt;
            case 0x0C: return LDKEY;
            case 0x0D: return LD2BYTE;
            case 0x0E: return LDMASTKEY;
            case 0x0F: return DMEM;
            case 0x10: return LDACC;
            case 0x11: return LDSYSPAR;
            case 0x12: return LDBMODE;
            case 0x13: return WATCHDOG;
            case 0x14: return LOBAT;
            case 0x15: return LOWLIGHT;
            case 0x16: return COMSETUP;
            case 0x17: return PING;
            case 0x18: return FLASHOFF;
            case 0x19: return FLASHOFFt;
            case 0x1A: return CHKFLG;
            case 0x1B: return T_MODE;
            case 0x1C: return LDADDR_NR;
            case 0x1D: return LDADDR_R;
            case 0x1F: return RSTPMODE;
            case 0x20: return PRCOK2;
            case 0x21: return PRCNOK2;
            case 0x22: return CH2BYTEOKn;
            case 0x23: return CH2BYTENOKn;
            case 0x26: return SCROLL1nt;
            case 0x27: return SCROLL2nt;
            case 0x28: return SHOW2;
            case 0x29: return SHOW2L;
            case 0x2A: return SHOW2S;
            case 0x2B: return SHOWnt;
            case 0x2C: return PRCOK1;
            case 0x2D: return PRCNOK1;
            case 0x30: return SEALL;
            case 0x31: return SEALLL;
            case 0x34: return LDDATA1;
            case 0x35: return LDDATA1_FA;
            case 0x36: return LDDATA1_F1;
            case 0x37: return LDDATA1_NF;
            case 0x38: return LDDATA2;
            case 0x39: return LDDATAn;
            case 0x3A: return LDPAGEn;
            case 0x3B: return CPMEM;
            case 0x3C: return BATOK;
            case 0x3D: return HIGHLIGHT;
            case 0x3F: return BEEP;
            default: return NOT_A_IR_COMMAND;
        }
    }

    public byte getCmd() {
        return cmd;
    }

    public int getDataSize() {
        return dataSize;
    }

    /**
     * The non-data byte count is the same for every command. It equals the nine header bytes plus
     * the two checksum bytes that wrapDMPayloadInLDData1 places around its payload.
     */
    public int getBaseSize() {
        return 11;
    }

    /**
     * Gives the smallest valid frame length for this command, for example 2 + 11 = 13 for LDKEY
     * and 0 + 11 = 11 for PING.
     */
    public int getMinSize() {
        return getDataSize() + getBaseSize();
    }
}
