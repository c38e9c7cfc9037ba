/*
 * Encodes and decodes a master key frame: a key code in bytes 1-2 and two flags in the low bits of
 * byte 3. The provider constructor parses them and getIRData writes them back at the same
 * positions.
 */
package se.tortevio.framecodec.dmdata;

import java.util.Arrays;

import lombok.EqualsAndHashCode;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.Utils;

@EqualsAndHashCode(callSuper = true)
public class DMIRSourceSetMasterKeyDM extends DMIRBase{

    private final boolean enable;
    private final boolean update;
    private final short keyCode;

    public DMIRSourceSetMasterKeyDM(IRBytesProvider provider){
        super(provider, DMIRCommand.SET_MASTERKEY_DM);

        byte[] irData = provider.getIRData(null);
        keyCode = Utils.convertByteArrayToShort(Arrays.copyOfRange(irData, 1, 3), true);
        enable = (irData[3] & 1) == 0; // 0=enable mk
        update = (irData[3] & 2) == 0; //0=Update display on enable mk in this frame.
    }

    public DMIRSourceSetMasterKeyDM(short keyCode, boolean enable, boolean update){
        super(DMIRCommand.SET_MASTERKEY_DM);
        this.enable = enable;
        this.keyCode = keyCode;
        this.update = update;
    }

    @Override
    public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
        byte[] irData = getIRData(getCommand(), paddedFrames, pl);
        byte[] tmp = Utils.convertShortToByteArray(keyCode, true);
        irData[1] = tmp[0];
        irData[2] = tmp[1];
        // The flags are inverted on the wire, so a set bit means off; enable=false with
        // update=true ORs 1 into byte 3. The OR keeps any other bits already in that byte.
        if(!enable){
            irData[3] |= 1;
        }
        if(!update){
            irData[3] |= 2;
        }
        return irData;
    }
}
