/*
 * Encodes and decodes a frame that selects a base page. One constructor parses the page, register
 * set, display update type and key code out of a provider's bytes, and the other builds them from
 * arguments with a range check. getIRData writes them back at the same offsets: byte 1 holds the
 * page, bytes 2-3 the register set, byte 4 the update type id and bytes 5-6 the key code.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceSetBasePageNDM extends DMIRBase {

    private final byte register;
    private final Set<Byte> usedRegisters;
    private final DisplayUpdateType displayUpdateType;
    private final short keyCode;

    public DMIRSourceSetBasePageNDM(IRBytesProvider provider){
        super(provider, DMIRCommand.SET_BASE_PAGEn_DM);

        // Reads fixed offsets 1 through 6, so the provider's data must be at least seven bytes
        // long or the copy and index steps fail.
        byte[] irData = provider.getIRData(null);
        register = irData[1];
        usedRegisters = Utils.getUsedRegisters(Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, 2, 4), true));
        displayUpdateType = DisplayUpdateType.create(irData[4]);
        keyCode = Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, 5, 7), true);
    }

    public DMIRSourceSetBasePageNDM(byte register, Set<Byte> usedRegisters, short keyCode, DisplayUpdateType displayUpdateType) {
        super(DMIRCommand.SET_BASE_PAGEn_DM);
        // Only the page number is range-checked here; a value such as 15 or -1 is rejected before
        // any field is set.
        if(register < 0 || register > 14){
            throw new IllegalArgumentException("Illegal new page. Page must be between 0 and 14 inclusive. Argument: " + register);
        }
        Utils.getEnableByte(usedRegisters);// Just for validation only
        // A null register set is stored as an empty set, so getIRData always has a set to encode.
        this.usedRegisters = usedRegisters == null?new HashSet<Byte>() : usedRegisters;
        this.register = register;
        this.displayUpdateType = displayUpdateType;
        this.keyCode = keyCode;
    }

    @Override
    public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
        byte[] irData = getIRData(getCommand(), paddedFrames, pl);
        irData[1] = register;
        byte[] tmp = Utils.getEnableByte(usedRegisters);
        irData[2] = tmp[0];
        irData[3] = tmp[1];
        irData[4] = displayUpdateType.getId();
        tmp = Utils.convertShortToByteArray(keyCode, true);
        irData[5] = tmp[0];
        irData[6] = tmp[1];
        return irData;
    }


    public enum DisplayUpdateType{
        ALWAYS((byte)0),
        NEVER((byte)240),
        AS_NEEDED((byte)1);

        @Getter
        private byte id;
        DisplayUpdateType(byte id){
            this.id = id;
        }

        /**
         * Parsing is lossy: 0 and 240 map to their own constants, but any other byte, such as 5,
         * becomes AS_NEEDED and is written back as 1.
         */
        public static DisplayUpdateType create(byte id){
            switch(id){
                case (byte)0: return ALWAYS;
                case (byte)240: return NEVER;
                default: return AS_NEEDED; // Unknown ids fall back to AS_NEEDED
            }
        }
    }
}
