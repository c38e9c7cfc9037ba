/*
 * Static helpers for building and reading IR frame data. Number-to-byte and bit-string conversions
 * support wrapDMPayloadInLDData1, which lays out an LDDATA1 frame with header, payload and
 * checksum; the wrapDMPayloadIntoFrame overloads feed it values from a PLFTRequest. getEnableByte
 * and getUsedRegisters convert between register numbers and a nine-bit mask in which a zero bit
 * marks a used register. The public getImage validates a frame sequence, joins its payload bits,
 * run-length decodes them if needed and paints a black-and-white picture.
 */
package se.tortevio.framecodec;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataDM;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.request.PLFTRequest;

/**
 * Utility class for common methods.
 *
 */
public final class Utils {

    private static final Logger log = LogManager.getLogger(Utils.class);

    private Utils() {}

    /**
     * Splits the number into base-256 digits, least significant first. For example, 0x01020304
     * gives {0x04, 0x03, 0x02, 0x01}. For a number below 256, including a negative one, the loop
     * is skipped and only result[0] is set.
     */
    public static byte[] convertToByteArray(long number) {

        byte[] result = new byte[4];

        int loop = 0;
        long divisor = number;
        while (divisor >= 256) {
            int remainer = (int) (divisor % 256);
            result[loop] = (byte) remainer;
            divisor = divisor / 256;
            loop++;
        }
        result[loop] = (byte) divisor;
      return result;
    }

    /**
     * Frame layout: protocol byte, then the four identifier bytes in the order convertToByteArray
     * returns them, the LDDATA1 command, lenPId, the access code high byte then low byte, the
     * payload from index 9, and two checksum bytes. A 23-byte payload gives a 34-byte frame.
     */
    public static byte[] wrapDMPayloadInLDData1(ValidESLBarcode barcode, byte protocolCode, short accessCode,
            byte lenPId, byte[] payload) {

        byte[] plIDBytes = convertToByteArray(barcode.getPLId());
        byte[] accessCodeBytes = convertShortToByteArray(accessCode, false);

        byte[] plFrame = new byte[11+payload.length];

        // Sets the top bit of the protocol byte and keeps its low seven bits, so 0x05 becomes
        // 0x85.
        byte finalProtocol = (byte) (protocolCode | (1 << 7));
        plFrame[0] = finalProtocol;
        // Should only be 4 bytes long
        plFrame[1] = plIDBytes[0];
        plFrame[2] = plIDBytes[1];
        plFrame[3] = plIDBytes[2];
        plFrame[4] = plIDBytes[3];
        plFrame[5] = IRCommand.LDDATA1.getCmd();
        plFrame[6] = lenPId;
        // Reads the little-endian array in reverse, so the frame holds the access code big-endian:
        // 0x1234 puts 0x12 at index 7 and 0x34 at index 8.
        plFrame[7] = accessCodeBytes[1];
        plFrame[8] = accessCodeBytes[0];

        // insert payload data
        System.arraycopy(payload, 0, plFrame, 9, payload.length);

        // Insert checksum
        byte[] abyChecksum = CRCCalcalcator.calc(plFrame, 11+payload.length-2);
        // The checksum call receives the frame length minus the two checksum slots. Those slots
        // are the last two indices, 9 + payload.length and 10 + payload.length.
        plFrame[8+payload.length+1] = abyChecksum[0];
        plFrame[8+payload.length+2] = abyChecksum[1];
        return plFrame;

    }

    /**
     * Wraps a payload intended to be sent to the DM
     */
    public static Frame wrapDMPayloadIntoFrame(PLFTRequest plftRequest, int oldAccess, byte lenPId,  byte[] data) {
        // Only the low 16 bits of oldAccess survive the cast to short.
        return new Frame(wrapDMPayloadInLDData1(
                    plftRequest.getBarcode(),
                    plftRequest.getActiveProtocol().getProtocolCode(),
                    (short) oldAccess,
                    lenPId,
                    data));
    }

    /**
     * Wraps a payload intended to be sent to the DM
     * @param cmd           Command which will result in the payload for the DM.
     */
    public static Frame wrapDMPayloadIntoFrame(PLFTRequest plftRequest, int oldAccess, byte lenPId, IRBytesProvider cmd) {
        // Wraps the same way as the byte-array overload, but takes the payload from
        // cmd.getIRData() at call time.
        return new Frame(wrapDMPayloadInLDData1(
                plftRequest.getBarcode(),
                plftRequest.getActiveProtocol().getProtocolCode(),
                (short) oldAccess,
                lenPId,
                cmd.getIRData()));
    }

    /**
     * Uses the low 16 bits: 0x1234 gives {0x12, 0x34} when bigEndian is true and {0x34, 0x12}
     * otherwise.
     */
    public static byte[] convertShortToByteArray(short conv, boolean bigEndian) {
        byte[] result = new byte[2];
        if (bigEndian) {
            result[1] = (byte) (conv & 0xFF);
            result[0] = (byte) ((conv >> 8) & 0xFF);
        } else {
            result[0] = (byte) (conv & 0xFF);
            result[1] = (byte) ((conv >> 8) & 0xFF);
        }

        return result;
    }

    /**
     * Reads only the first two elements. Each byte is masked with 0xFF so that a negative byte
     * does not sign-extend into the other half.
     */
    public static short convertByteArrayToShort(byte[] arr, boolean bigEndian) {

        if (arr.length < 2) {
            throw new IllegalArgumentException("Array length to short, expected >= 2, actual: " + arr.length);
        }
        if (bigEndian) {
            return (short) ((arr[0] & 0xFF) << 8 | (arr[1] & 0xFF));
        } else {
            return (short) ((arr[1] & 0xFF) << 8 | (arr[0] & 0xFF));
        }
    }

    /**
     * Reads only the first four elements. Masking keeps each shifted byte in its own eight bits,
     * so the additions never carry; a top byte of 0x80 or more yields a negative int.
     */
    public static int convertByteArrayToInt(byte[] arr, boolean bigEndian) {

        if (arr.length < 4) {
            throw new IllegalArgumentException("Array length to short, expected >= 4, actual: " + arr.length);
        }

        if (bigEndian) {
            return ((arr[0] & 0xFF)<<24) + ((arr[1] & 0xFF)<<16) + ((arr[2] & 0xFF)<<8) + (arr[3] & 0xFF);
        } else {
            return ((arr[3] & 0xFF)<<24) + ((arr[2] & 0xFF)<<16) + ((arr[1] & 0xFF)<<8) + (arr[0] & 0xFF);
        }

    }

    public static byte[] convertIntToByteArray(int conv, boolean bigEndian) {
        byte[] result = new byte[4];
        if (bigEndian) {
            result[3] = (byte) (conv & 0xFF);
            result[2] = (byte) ((conv >> 8) & 0xFF);
            result[1] = (byte) ((conv >> 16) & 0xFF);
            result[0] = (byte) ((conv >> 24) & 0xFF);
        } else {
            result[0] = (byte) (conv & 0xFF);
            result[1] = (byte) ((conv >> 8) & 0xFF);
            result[2] = (byte) ((conv >> 16) & 0xFF);
            result[3] = (byte) ((conv >> 24) & 0xFF);
        }

        return result;
    }

    public static String convertByteToHex(byte b) {
        return String.format("0x%02X", b);
    }


    /**
     * Left-pads the '0'/'1' string with zeros to a multiple of eight, then parses each group of
     * eight as one byte. The pad count 8 - length % 8 is 8 when no padding is needed, and that
     * case is skipped. For example, "101" becomes "00000101" and gives {0x05}, and nine ones give
     * {0x01, 0xFF}.
     */
    public static byte[] createBytes(String bitString) {

        int numberOfBitsToPad = 8 - (bitString.length() % 8);
        StringBuilder build = new StringBuilder("%0");
        build.append(numberOfBitsToPad);
        build.append("d");

        if(numberOfBitsToPad > 0 && numberOfBitsToPad != 8){
            bitString = String.format(build.toString(), 0) + bitString;
        }

        int numberOfByteInBitString = bitString.length() / 8;
        byte[] byDataFrame = new byte[numberOfByteInBitString];

        int i = 0;
        for(int m = 0; m < bitString.length(); m+=8) {
            String eightBitString = bitString.substring(m, m+8);
            byte parseByte = (byte) Integer.parseInt(eightBitString, 2);
            byDataFrame[i] = parseByte;
            i++;
        }


        return byDataFrame;
    }

    /**
     * Starts from nine set bits and clears bit b for each register b, then returns two big-endian
     * bytes through createBytes. With null or no registers the result is {0x01, 0xFF}; registers
     * {0, 8} give "011111110", which becomes {0x00, 0xFE}. Duplicates clear the same bit again,
     * and a register outside 0 to 8 is logged and rejected.
     */
    public static byte[] getEnableByte(Collection<Byte> usedRegs){
        char[] pcChars = {'1','1','1','1','1','1','1','1', '1'};
        if(usedRegs != null) {
            for(Byte b : usedRegs) {
                if(b < 0 || b.intValue() > 8) {
                    log.error("E37006 : Illegal register requested for enabling: "+b);
                    throw new IllegalArgumentException("E37006 : Illegal register requested for enabling: "+b);

                }
                // Character index 8 - b holds bit b, because the rightmost character becomes the
                // least significant bit.
                pcChars[8-b] = '0';
            }
        }
        return createBytes(new String(pcChars));
    }

    /**
     * Reverses getEnableByte by testing bits 0 to 8 from the lowest upward and collecting each
     * zero bit's number. For example, 0x00FE yields {0, 8}; bits 9 to 15 are never examined.
     */
    public static Set<Byte> getUsedRegisters(short pageControl){
        int i ;
        short pc = pageControl;
        Set<Byte> pages = new HashSet<Byte>(16);
        for(i=0; i < 9; i++){
            if((pc & 0x0001 ) == 0){
                pages.add((byte)i);
            }
            pc >>= 1; //shift
        }
        return pages;
    }

    /**
     * Requires an image-type packet info frame first, a VERIFY_DM frame last, and LDDATA_DM or
     * LDDATA_DM_NOACK frames in between, whose data is appended in list order; any other
     * arrangement throws IllegalArgumentException. The packet info supplies the payload byte
     * count, the compression type, the width and the height.
     */
    public static BufferedImage getImage(List<IRSource<DMIRCommand>> irs){

        if(irs.size() < 3) {
            throw new IllegalArgumentException("Not enough frames, at least three are required.");
        }

        IRSource<DMIRCommand> first = irs.get(0);
        if (first.getCommand() != DMIRCommand.LDDATA_PI) {
            throw new IllegalArgumentException("First frame is not packet info (LDDATA_PI).");
        }

        DMIRSourceLDDataPI pi = (DMIRSourceLDDataPI) first;
        if (pi.getPiData().getPIType() != DMIRSourceLDDataPI.PIType.IMAGE) {
            throw new IllegalArgumentException("The packet info is not of image type.");
        }
        PIDataImage piData = (PIDataImage) pi.getPiData();

        IRSource<DMIRCommand> last = irs.get(irs.size() - 1);
        if (last.getCommand() != DMIRCommand.VERIFY_DM) {
            throw new IllegalArgumentException("The last frame is not a verify frame, VERIFY_DM.");
        }

        // TODO must check is the checksum calculated is the same as in the verify frame
        List<Byte> hexs = new ArrayList<>();
        for (int i = 1; i < irs.size() - 1; i++) {
            IRSource<DMIRCommand> current = irs.get(i);
            if ( (current.getCommand() != DMIRCommand.LDDATA_DM) && (current.getCommand() != DMIRCommand.LDDATA_DM_NOACK) )
                throw new IllegalArgumentException("One middle frame is not of type load data, either LDDATA_DM or LDDATA_DM_NOACK.");
            DMIRSourceLDDataDM ld = (DMIRSourceLDDataDM) current;

            byte[] data = ld.getData();
            for (byte tmp : data)
                hexs.add(tmp);
        }

        // Make the bit string and get only the amount of databits specified by the packet info
        String bits = hexToBitString(hexs);

        // Only the first getDataSize() bytes are payload, so surplus bytes in the last data frame
        // are dropped.
        if (bits.length() < (piData.getDataSize() * 8)) {
            throw new IllegalArgumentException("Data length is less then specified in Packet info. Unable to parse.");
        }
        String payload = bits.substring(0, piData.getDataSize() * 8);

        String imageData;

        switch (piData.getCompType()) {
            case NONE:
                imageData = payload;
                break;
            case RUNNING_LENGTH:
                imageData = getUncompressedImage(payload);
                break;
            default:
                throw new IllegalArgumentException("Unknown compression, only None and Running length is supported, not " + piData.getCompType() + ".");
        }

        return getImage(imageData, piData);

    }

    /**
     * Paints row by row from bit col + row * width; with width 4, column 1 of row 2 uses bit 9. A
     * '0' is black and anything else is white. The string must hold at least width * height bits.
     */
    private static BufferedImage getImage(String uncomprBits, PIDataImage pid) {

        BufferedImage adjustedImage;
        adjustedImage = new BufferedImage(pid.getWidth(), pid.getHeight(),
                BufferedImage.TYPE_INT_ARGB);

        for (int row = 0; row < pid.getHeight(); row++) {
            for (int col = 0; col < pid.getWidth(); col++) {
                int index = col + (row * pid.getWidth());
                boolean black = uncomprBits.substring(index, index + 1).equals("0");
                adjustedImage.setRGB(col, row,
                        black ? Color.BLACK.getRGB() : Color.WHITE.getRGB());

            }

        }
        return adjustedImage;
    }

    /**
     * Expands each byte into eight characters, most significant bit first, so 0xA5 gives
     * "10100101".
     */
    private static String hexToBitString(List<Byte> hexs) {
        String bits = "";
        for (Byte hex : hexs) {
            byte  btv = hex.byteValue();
            bits += (btv & 1 << 7) == (1 << 7) ? "1" : "0";
            bits += (btv & 1 << 6) == (1 << 6) ? "1" : "0";
            bits += (btv & 1 << 5) == (1 << 5) ? "1" : "0";
            bits += (btv & 1 << 4) == (1 << 4) ? "1" : "0";
            bits += (btv & 1 << 3) == (1 << 3) ? "1" : "0";
            bits += (btv & 1 << 2) == (1 << 2) ? "1" : "0";
            bits += (btv & 1 << 1) == (1 << 1) ? "1" : "0";
            bits += (btv & 1 << 0) == (1 << 0) ? "1" : "0";
        }
        return bits;
    }


    /**
     * The first bit gives the colour of the first run, and each run toggles the colour. Decoding
     * stops when no '1' remains, so trailing zero padding adds no pixels. For example, "0" +
     * "00101" + "1" reads "101" = 5, writing "00000", then reads "1" = 1, giving "000001".
     */
    private static String getUncompressedImage(String compressed) {

        String[] bitReps = new String[] { "0", "1" };
        int currentBit = Integer.parseInt(compressed.substring(0, 1), 2);

        StringBuilder buf = new  StringBuilder();

        StringBuilder left = new StringBuilder(compressed.substring(1));
        while (true) {
            // Run length is encoded as n zeros followed by an (n + 1) bit binary number
            int bits = left.indexOf("1");
            if (bits == -1) {
                break;
            }
            String num = left.substring(bits, bits + bits + 1);

            for (int i = 0; i < Integer.parseInt(num, 2); i++) {
                buf.append(bitReps[currentBit]);
            }

            currentBit = (currentBit == 0 ? 1 :0);
            // Removes the zeros and the number just read, 2 * bits + 1 characters, so the next
            // search starts at the next run.
            left.delete(0, bits + bits + 1);
        }
        return buf.toString();
    }

}
