package se.tortevio.infrastructure.basestation.ir;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.framecodec.CRCCalcalcator;
import se.tortevio.framecodec.Utils;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;

/**
 * Static builders for label frames. Most frames share one layout: protocol byte, four address
 * bytes, command byte, length byte, two code bytes, optional data, then a two-byte checksum over
 * all bytes before it.
 */
public final class PLFrameSpecification {
    private static final Logger log = LogManager.getLogger(PLFrameSpecification.class);

    public final static byte LDDATA1 = (byte)0x34; //Fast mode
    public final static byte LDDATA2 = (byte)0x38; //Memory mode
    public final static byte BATOK = (byte)0x3C; //Battery Check OK

    public final static byte LOBAT = (byte)0x14; //Low battery check

    //Frames for ART and ESL
    public final static byte SE = 0x00;
    /**
     * The L and S variants sit at base+1 and base+2 (SE/SEL/SES, SHOW2/SHOW2L/SHOW2S,
     * SEALL/SEALLL/SEALLS). The builders map 30 s to the base code, 480 s to L and 8 s to S.
     */
    public final static byte SEL = 0x01;
    public final static byte SES = 0x02;
    public final static byte SHOW2 = (byte)0x28;
    public final static byte SHOW2L = (byte)0x29;
    public final static byte SHOW2S = (byte)0x2A;
    public final static byte SEALL = (byte)0x30;
    public final static byte SEALLL = (byte)0x31;
    public final static byte SEALLS = (byte)0x32;

    public final static byte LDACC = 0x10;
    public final static byte BEEP = (byte)0x3F;
    public final static byte SYNCH = (byte)0x03;

    public final static byte LDBMODE = 0x12;

    public final static byte LDDATAn = (byte)0x39;
    public final static byte DISPLAY_CTRL = 0x0A;
    public final static byte BUTTONn = 0x06;
    public final static byte PING = 0x17;

    public final static byte LD2BYTE = 0x0D;
    public final static byte LDPAGEn = 0x3A;
    public final static byte SCROLL1nt = 0x26;
    public final static byte CH2BYTEOK = 0x22;
    public final static byte CH2BYTENOK = 0x23;

    public final static byte CMP_CRC = (byte)0x00;

    //Feedback info
    private final static byte Freq32MHz_Burst488us_delay2ms = (byte)0x00;
    private final static byte Freq1MHz_Burst488us_delay4ms = (byte)0x80;

    /**
     * No code in this class reassigns feedbackInfo or carrierFrequency, so builders OR 0x80 into
     * the command byte and 0x80 into the protocol byte. Command IDs and protocol codes must stay
     * below 0x80 or they collide with these bits.
     */
    private static byte feedbackInfo = Freq1MHz_Burst488us_delay4ms;

    //Miscellaneous
    private final static byte[] DUMMYCODE = {0x0, 0x0};

    //Carrier Frequency info
    private final static byte Freq1245KHz = (byte)0x80;
    private static byte carrierFrequency = Freq1245KHz;

    public static byte[] createBatteryCheckOKFrame(long plAddress, byte protocolCode, boolean feedBack) {
        // When feedBack is false the command byte gets no feedback bit. DUMMYCODE leaves code
        // bytes 7-8 zero, the same as a null code.
        return createPLFrame(
                BATOK,
                feedBack ? feedbackInfo : 0,
                protocolCode,
                carrierFrequency,
                Utils.convertToByteArray(plAddress),
                DUMMYCODE, null);
    }
    public static byte[] createLowBatteryCheckFrame(long plAddress, byte protocolCode) {
        return createPLFrame(
                LOBAT,
                feedbackInfo,
                protocolCode,
                carrierFrequency,
                Utils.convertToByteArray(plAddress),
                null, null);
    }
    public static byte[] createWakeUpFrame(byte commandId, byte protocolCode
            , byte[] plAddress, byte[] codeData, byte[] plData, byte length) {
        // Protocol code 0 returns plData unchanged and ignores every other argument, so no header
        // or checksum is added.
        if (protocolCode == 0) {
            return plData;
        } else {
            return createD1PLFrame(
                    commandId,
                    (byte) 0,  //Forcing no feedback for the ESL's
                    protocolCode,
                    carrierFrequency,
                    plAddress, codeData, plData, length);
        }
    }

    /**
     * Function to create the SHOW2/SHOW2L/SHOW2S
     *
     * @param protocolCode The ESL protocol code.
     * @param durationInSeconds type of package to create, either SHOW2/SHOW2L/SHOW2S
     * @param keyCode The keycode used for this show data frame
     * @return The byte array with the show data two frame representation, or null for an unsupported duration
     */
    public static byte[] createShowData2Frame(byte protocolCode
            , int keyCode, short durationInSeconds) {
        byte[] plFrame = null;
        byte[] abyKeyCode = Utils.convertToByteArray(keyCode);

        // Only 30, 480 and 8 seconds are handled; any other duration leaves plFrame null.
        switch (durationInSeconds) {
            case 0x1E:
                plFrame = createPLFrame(
                        SHOW2,
                        feedbackInfo,
                        protocolCode,
                        carrierFrequency,
                        new byte[]{0x00, 0x00, 0x00, 0x00}
                        , abyKeyCode
                        , null);
                break;
            case 0x01E0:
                plFrame = createPLFrame(
                        SHOW2L,
                        feedbackInfo,
                        protocolCode,
                        carrierFrequency,
                        new byte[]{0x00, 0x00, 0x00, 0x00}
                        , abyKeyCode
                        , null);
                break;
            case 0x08: //Gives show up for 8 seconds
                plFrame = createPLFrame(
                        SHOW2S,
                        feedbackInfo,
                        protocolCode,
                        carrierFrequency,
                        new byte[]{0x00, 0x00, 0x00, 0x00}
                        , abyKeyCode
                        , null);
                break;
        }
        return plFrame;
    }

    /**
     * Function to create the SCROL1nt frame
     *
     * @param protocolCode The ESL protocol code.
     * @param keyCode The button to get to the next frame/page
     * @param register should be in between 0-7(only register 1-7 can be scrolled)
     * @param durationInSeconds the time you want to change screen
     * @return The byte array with the SCROLL1nt command frame representation
     */
    public static byte[] createScroll1ntFrame(byte protocolCode
            , int keyCode, byte register, short durationInSeconds) {
        byte[] abyScroll1ntFrameData = createD1PLFrame(
                SCROLL1nt,
                feedbackInfo,
                protocolCode,
                carrierFrequency,
                new byte[]{0x00, 0x00, 0x00, 0x00}
                , Utils.convertToByteArray(keyCode)
                , null
                , getLenFieldForShownFrame(register, durationInSeconds)
        );

        return abyScroll1ntFrameData;
    }

    /**
     * Private function to create the length field byte for Scroll1nt
     *
     * @return The length field byte
     */
    private static byte getLenFieldForShownFrame(byte register, short durationInSeconds) {
        // Register goes in bits 3-7 and the duration code in bits 0-2. For example, register 2
        // with 30 s gives (2 << 3) | 3 = 0x13.
        byte lenField = (byte) (register << 3);
        byte timeByte = 0x0;

        // 4, 8, 30, 480, 1800, 3600 and 5400 seconds map to codes 1-7. Any other duration keeps
        // code 0.
        switch (durationInSeconds) {
            case 0x04:
                timeByte = 0x1;
                break;
            case 0x08:
                timeByte = 0x2;
                break;
            case 0x1E:
                timeByte = 0x3;
                break;
            case 0x1E0:
                timeByte = 0x4;
                break;
            case 0x708:
                timeByte = 0x5;
                break;
            case 0xE10:
                timeByte = 0x6;
                break;
            case 0x1518:
                timeByte = 0x7;
                break;
        }

        lenField |= (timeByte);
        return lenField;
    }


    /**
     * Function to create the LD2Byte frame
     *
     * @param plAddress The ESL physical address.
     * @param protocolCode The ESL protocol code.
     * @param accessCode The access code for the frame.
     * @param newKeyCode The new keycode
     * @return The byte array with the LD2Byte frame representation
     */
    public static byte[] createLoad2ByteFrame(long plAddress, byte protocolCode
            , short accessCode, short newKeyCode) {
        // Only the first two converted bytes are used, and they are written swapped. keyCode is
        // passed as data, not code, so createD1PLFrame copies it to bytes 9-10 in this order.
        byte [] data = Utils.convertToByteArray(newKeyCode);
        byte [] keyCode = new byte [2];
        keyCode[0] = data[1];
        keyCode[1] = data[0];

        // Length 0xF0 is page 30, mode 0 in the encoding used by createGeneralLoad2ByteFrame.
        return createD1PLFrame(
                LD2BYTE,
                feedbackInfo,
                protocolCode,
                carrierFrequency,
                Utils.convertToByteArray(plAddress),
                Utils.convertShortToByteArray(accessCode, false),
                keyCode,
                (byte) 0xF0);
    }

    /**
     * Function to create the General LD2Byte frame
     * @param plAddress The ESL physical address.
     * @param protocolCode The ESL protocol code.
     * @param accessCode The access code for the frame.
     * @param dataToSet The two bytes of data to set
     * @param page The page, placed in the upper bits of the length field
     * @param mode The mode, placed in the lower bits of the length field
     *
     * @return The byte array with the LD2Byte frame representation
     */
    public static byte[] createGeneralLoad2ByteFrame(long plAddress, byte protocolCode
            , short accessCode, short dataToSet, byte page, byte mode) {

        // Page goes in bits 3-7 and mode in bits 0-2, so page 3 with mode 2 gives 0x1A. A mode
        // above 7 or below 0 overlaps the page bits.
        byte len = (byte)(page << 3);
        len |= mode;

        byte [] data = Utils.convertToByteArray(dataToSet);
        byte [] keyCode = new byte [2];
        keyCode[0] = data[1];
        keyCode[1] = data[0];

        return createD1PLFrame(
                LD2BYTE,
                feedbackInfo,
                protocolCode,
                carrierFrequency,
                Utils.convertToByteArray(plAddress),
                Utils.convertShortToByteArray(accessCode, false),
                keyCode,
                len);
    }


    /**
     * Function to create the Snooze frame
     *
     * @param protocolCode The ESL protocol code.
     * @param sAccessCode The access code used for this snooze
     * @param durationInSeconds the time period to snooze the ESL for
     * @return The byte array with the snooze command frame representation, or null for an unsupported duration
     */
    public static byte[] createSnoozeFrame(byte protocolCode, int sAccessCode, short durationInSeconds) {
        byte[] plFrame = null;
        byte[] dummyID = new byte[]{0x00, 0x00, 0x00, 0x00};
        byte[] dummyAccessCode = new byte[]{0x00, 0x00};
        // Only the low 16 bits of sAccessCode are sent. The zero test below checks the full int,
        // so 0x10000 takes the addressed branch with code bytes 0x0000.
        byte[] accessCode = Utils.convertShortToByteArray((short)sAccessCode, false);

        // Access code 0 selects the SEALL family with zero code bytes; otherwise the SE family
        // carries the code. Durations other than 30, 480 and 8 s return null.
        switch (durationInSeconds) {
            case 0x1E:
                if(sAccessCode == 0) {
                    plFrame = createPLFrame(
                            SEALL,
                            feedbackInfo,
                            protocolCode,
                            carrierFrequency,
                            dummyID
                            , dummyAccessCode
                            , null);
                }else {
                    plFrame = createPLFrame(
                            SE,
                            feedbackInfo,
                            protocolCode,
                            carrierFrequency,
                            dummyID
                            , accessCode
                            , null);
                }
                break;
            case 0x01E0:
                if(sAccessCode == 0) {
                    plFrame = createPLFrame(
                            SEALLL,
                            feedbackInfo,
                            protocolCode,
                            carrierFrequency,
                            dummyID
                            , dummyAccessCode
                            , null);
                }else {
                    plFrame = createPLFrame(
                            SEL,
                            feedbackInfo,
                            protocolCode,
                            carrierFrequency,
                            dummyID
                            , accessCode
                            , null);
                }
                break;
            case 0x08:
                if(sAccessCode == 0) {
                    plFrame = createPLFrame(
                            SEALLS,
                            feedbackInfo,
                            protocolCode,
                            carrierFrequency,
                            dummyID
                            , dummyAccessCode
                            , null);
                }else {
                    plFrame = createPLFrame(
                            SES,
                            feedbackInfo,
                            protocolCode,
                            carrierFrequency,
                            dummyID
                            , accessCode
                            , null);
                }
                break;
        }
        return plFrame;
    }


    /**
     * Function to create the LDBMODE frame
     *
     * @param protocolcode The protocol code.
     * @param accessCode The access code for the frame
     * @param plAddress The physical address of the ESL
     * @param data The data to add to the frame
     * @param length the length field of the frame
     *
     * @return The byte array with the LDBMODE frame representation
     */
    public static byte[] createLoadBaseModeFrame(byte protocolcode, short accessCode, long plAddress, byte[] data, byte length){
        return createD1PLFrame(
                LDBMODE,
                feedbackInfo,
                protocolcode,
                carrierFrequency,
                Utils.convertToByteArray(plAddress),
                Utils.convertShortToByteArray(accessCode, false),
                data,
                length);
    }

    public static byte[] createLDDataFrame(long tempPLAddress, byte tempProtocolCode
            , int tempRegisterId, short accessCode, byte[] tempFrameData, byte flashModeControl) {
        return createD1PLFrame(
                LDDATAn
                , feedbackInfo
                , tempProtocolCode
                , carrierFrequency
                , Utils.convertToByteArray(tempPLAddress)
                , Utils.convertShortToByteArray(accessCode, false)
                , tempFrameData
                , (byte) createLenbyte(tempRegisterId, flashModeControl));
    }

    public static byte[] createLDPageFrame(long plId, byte protocolCode, byte registerId, short accessCode
            , byte[] abyPLData, byte scrollPtr1, byte scrollPtr2, byte scrollTiming1, byte scrollTiming2
            , byte flashPtr1, byte flashPtr2, byte pageCTR, int keyCode, byte pageInfo) {
        // Bytes 0-22 of the 32-byte page hold abyPLData, zero-padded. Data longer than 23 bytes is
        // overwritten by the fields below, and more than 32 bytes makes arraycopy throw.
        byte[] dataFrame = new byte[32];
        System.arraycopy(abyPLData, 0, dataFrame, 0, abyPLData.length);
        // The checksum covers only abyPLData's own length, not the zero padding.
        byte[] checksum = CRCCalcalcator.calc(abyPLData, abyPLData.length);
        dataFrame[23] = checksum[0];
        dataFrame[24] = checksum[1];
        byte[] keyCodeByte = Utils.convertToByteArray(keyCode);
        // The key code's first two converted bytes are stored swapped.
        dataFrame[25] = keyCodeByte[1];
        dataFrame[26] = keyCodeByte[0];
        dataFrame[27] = getScrollByte(scrollPtr1, scrollTiming1);
        dataFrame[28] = getScrollByte(scrollPtr2, scrollTiming2);
        dataFrame[29] = getFlashByte(flashPtr1, flashPtr2);
        dataFrame[30] = pageInfo;
        dataFrame[31] = pageCTR;
        // The length field holds registerId in bits 3-7 with the all-pages bit clear. The
        // resulting frame is 11 + 32 = 43 bytes.
        return createD1PLFrame(
                LDPAGEn
                , feedbackInfo
                , protocolCode
                , carrierFrequency
                , Utils.convertToByteArray(plId)
                , Utils.convertShortToByteArray(accessCode, false)
                , dataFrame
                , getLenthFieldForLDPAGEn(registerId, false));
    }
    /**
     * Bit 0 is the all-pages flag; every caller in this class passes false.
     */
    private static byte getLenthFieldForLDPAGEn(byte registerId, boolean forAllPages) {
        byte lenField = (byte) (registerId << 3);

        byte forAll = (byte) (forAllPages ? 1 : 0);

        lenField |= (forAll);
        return lenField;
    }
    /**
     * Each pointer takes four bits, so 2 and 5 give 0x25. A negative flashPtr2 sign-extends and
     * overwrites the high nibble.
     */
    private static byte getFlashByte(byte flashPtr1, byte flashPtr2) {
        return (byte) (flashPtr1 << 4 | flashPtr2);
    }

    /**
     * Pointer goes in bits 3-7 and timing in bits 0-2, so pointer 1 with timing 4 gives 0x0C.
     */
    private static byte getScrollByte(byte scrollPtr1, byte scrollTiming1) {
        byte scrollByte = (byte) (scrollPtr1 << 3);

        scrollByte |= (scrollTiming1);
        return scrollByte;
    }


    /**
     * Function to create ping frame for Audit use
     *
     * @param plAddress The physical address of the ESL
     * @param protocolCode The protocol code.
     *
     * @return The byte array with the ping frame representation
     */
    public static byte[] createPingFrameForAudit(long plAddress, byte protocolCode) {
        // With no data and length 0 this is an 11-byte frame with zero code bytes.
        return createD1PLFrame(
                PING,
                feedbackInfo,
                protocolCode,
                carrierFrequency,
                Utils.convertToByteArray(plAddress),
                Utils.convertShortToByteArray((short) 0, false),
                null,
                (byte) 0);
    }

    public static byte[] createSetAccessCode(long tempPLAddress, byte tempProtocolCode, int accessCode, int newAccessCode) {
        // SNACC frames are 13 bytes, with the current access code in bytes 7-8 and the new one in
        // bytes 9-10.
        return PLFrameSpecification.createSNACCFrame(
                LDACC
                , feedbackInfo
                , tempProtocolCode
                , carrierFrequency
                , Utils.convertToByteArray(tempPLAddress)
                , accessCode
                , newAccessCode);
    }

    public static byte[] createDisplayControlFrame(long tempPLAddress, byte tempProtocolCode, short accessCode, boolean hasFlash, boolean hasScroll, boolean useFeedback) {
        // When useFeedback is false the command byte gets no extra bits.
        byte usedFeedbackInfo = 0;
        if (useFeedback) {
            usedFeedbackInfo = carrierFrequency;
        }
        return createD1PLFrame(
                DISPLAY_CTRL
                , usedFeedbackInfo
                , tempProtocolCode
                , carrierFrequency
                , Utils.convertToByteArray(tempPLAddress)
                , Utils.convertShortToByteArray(accessCode, false)
                , null
                , createLenByteForDisplayControl(hasFlash, hasScroll));
    }

    /**
     * Scroll value goes in bits 3-7 and flash value in bits 0-2. Both true gives (6 << 3) | 7 =
     * 0x37, both false 0x24, flash only 0x27, scroll only 0x34.
     */
    public static byte createLenByteForDisplayControl(boolean hasFlash, boolean hasScroll) {
        final byte flash = (byte) ( hasFlash ? 7 : 4);
        final byte scroll = (byte) ( hasScroll ? 6 : 4);
        int byLength = ( ( scroll << 3) | flash);
        return (byte) byLength;
    }

    /**
     * Only the low 8 bits of registerId are shifted, so register 3 with mode 2 gives 0x1A. A
     * negative flashModeControl sign-extends into the high bits of the int result, which callers
     * narrow to a byte.
     */
    public static int createLenbyte(int registerId, byte flashModeControl) {
        int byLength = ( (byte) registerId << 3);
        return (byte) byLength | flashModeControl;
    }

    /**
     * Function to create general PL frame
     *
     * @param commandId The command ID.
     * @param feedbackMask The feedback mask
     * @param protocolCode The protocol code.
     * @param carrierFreqMask The desired carrier frequency.
     * @param plAddress The physical address of the ESL(broadcast or ESL ID).
     * @param codeData The code data to use for the frame
     * @param plData The data to add to the frame
     *
     * @return The byte array with the general PL frame representation
     */
    public static byte[] createPLFrame(byte commandId, byte feedbackMask
            , byte protocolCode, byte carrierFreqMask, byte[] plAddress, byte[] codeData, byte[] plData) {
        // length is never changed, so byte 6 of frames built here is always 0. Frames that need a
        // length field go through createD1PLFrame.
        int length = 0;
        int dataLength = 0;
        if (plData != null) {
            dataLength = plData.length;
        }

        // The frame is 9 header bytes, then the data, then 2 checksum bytes.
        byte[] plFrame = new byte[11 + dataLength];

        byte finalProtocol = (byte)(carrierFreqMask | protocolCode);
        byte finalCommandId = (byte)(feedbackMask | commandId);

        plFrame[0] = finalProtocol;


        // Only the first four address bytes are read, so plAddress needs at least four.
        plFrame[1] = plAddress[0];
        plFrame[2] = plAddress[1];
        plFrame[3] = plAddress[2];
        plFrame[4] = plAddress[3];

        plFrame[5] = finalCommandId;

        plFrame[6] = (byte) length;

        if (codeData != null) {
            // Code bytes are written in reverse array order, so codeData needs at least two bytes.
            // A null codeData leaves bytes 7-8 zero.
            plFrame[7] = codeData[1];
            plFrame[8] = codeData[0];
        }

        if (plData != null) {
            for (int i = 0; i < plData.length; ++i) {
                plFrame[9+i] = plData[i];
            }
        }

        // The checksum covers the 9 + dataLength bytes before it and must be computed last,
        // because writing any field afterwards invalidates it. With no data it covers bytes 0-8
        // and is stored at 9-10.
        byte[] checksum = CRCCalcalcator.calc(plFrame, 11 + dataLength - 2);
        plFrame[8+dataLength+1] = checksum[0];
        plFrame[8+dataLength+2] = checksum[1];

        return plFrame;
    }

    public static byte[] createLedKeepAliveBroadcast(byte protocolCode) {
        // This is a fixed 11-byte frame with a zero address and command 0x06, the same value as
        // BUTTONn. The LED register goes in length bits 3-7, code bytes are zero, and the checksum
        // covers bytes 0-8.
        byte[] plFrame = new byte[11];

        byte finalProtocol = (byte)(carrierFrequency | protocolCode);
        byte finalCommandId = (byte)(feedbackInfo | 0x06);

        plFrame[0] = finalProtocol;

        plFrame[1] = 0;
        plFrame[2] = 0;
        plFrame[3] = 0;
        plFrame[4] = 0;

        plFrame[5] = finalCommandId;

        plFrame[6] = (byte) (ESLType.LED_CMD_REGISTER << 3);

        byte[] abyChecksum = CRCCalcalcator.calc(plFrame, 9);
        plFrame[9] = abyChecksum[0];
        plFrame[10] = abyChecksum[1];

        return plFrame;
    }

    /**
     * Function to create D1 frame which supports S and T bit len. Sends actual code instead of 0.
     *
     * @param commandId The command ID.
     * @param feedbackMask The feedback mask
     * @param protocolCode The protocol code.
     * @param carrierFreqMask The desired carrier frequency.
     * @param plAddress The physical address of the ESL(broadcast or ESL ID).
     * @param codeData The code data to use for the frame
     * @param plData The data to add to the frame
     * @param length the length of the frame
     *
     * @return The byte array with the D1 frame representation
     */
    public static byte[] createD1PLFrame(byte commandId, byte feedbackMask
            , byte protocolCode, byte carrierFreqMask, byte[] plAddress, byte[] codeData
            , byte[] plData, byte length) {
        int dataLength = 0;
        if (plData != null) {
            dataLength = plData.length;
        }

        // Same layout as createPLFrame, except byte 6 takes the caller's length instead of 0.
        byte[] plFrame = new byte[11 + dataLength];

        byte finalProtocol = (byte)(carrierFreqMask | protocolCode);
        byte finalCommandId = (byte)(feedbackMask | commandId);

        plFrame[0] = finalProtocol;


        plFrame[1] = plAddress[0];
        plFrame[2] = plAddress[1];
        plFrame[3] = plAddress[2];
        plFrame[4] = plAddress[3];

        plFrame[5] = finalCommandId;

        plFrame[6] = length;

        if (codeData != null) {
            plFrame[7] = codeData[1];
            plFrame[8] = codeData[0];
        }

        if (plData != null) {
            for (int i = 0; i < plData.length; ++i) {
                plFrame[9+i] = plData[i];
            }
        }

        byte[] checksum = CRCCalcalcator.calc(plFrame, 11 + dataLength - 2);
        plFrame[8+dataLength+1] = checksum[0];
        plFrame[8+dataLength+2] = checksum[1];

        return plFrame;
    }

    /**
     * Function to create snacc PL frame
     *
     * @param commandId The command ID.
     * @param feedbackMask The feedback mask
     * @param protocolCode The protocol code.
     * @param carrierFreqMask The desired carrier frequency.
     * @param plAddress The physical address of the ESL(broadcast or ESL ID).
     * @param accessCode The current access code
     * @param newAccessCode The new access code to use for the frame
     *
     * @return The byte array with the snacc PL frame representation
     */
    public static byte[] createSNACCFrame(byte commandId, byte feedbackMask, byte protocolCode, byte carrierFreqMask, byte[] plAddress, int accessCode, int newAccessCode) {
        // There is no data section: bytes 7-10 hold the first two converted bytes of each access
        // code, swapped. The checksum covers bytes 0-10 and is stored at 11-12.
        byte[] plFrame = new byte[13];

        byte finalProtocol = (byte)(carrierFreqMask | protocolCode);
        byte finalCommandId = (byte)(feedbackMask | commandId);

        plFrame[0] = finalProtocol;


        plFrame[1] = plAddress[0];
        plFrame[2] = plAddress[1];
        plFrame[3] = plAddress[2];
        plFrame[4] = plAddress[3];

        plFrame[5] = finalCommandId;

        plFrame[6] = (byte) 0;

        byte[] tmpAccessCode = Utils.convertIntToByteArray(accessCode, false);
        plFrame[7] = tmpAccessCode[1];
        plFrame[8] = tmpAccessCode[0];

        tmpAccessCode = Utils.convertIntToByteArray(newAccessCode, false);
        plFrame[9] = tmpAccessCode[1];
        plFrame[10] = tmpAccessCode[0];

        byte[] checksum = CRCCalcalcator.calc(plFrame, 11);
        plFrame[11] = checksum[0];
        plFrame[12] = checksum[1];

        return plFrame;
    }

    public static byte[] createFlashLedKeepAliveSetupFrame(ValidESLBarcode barcode, byte protocolCode,short accessCode, boolean activate, boolean strongLed) {
        // With activate, an 11-byte flash-now frame fills the start of the 32-byte page and byte
        // 31 is 0x42. Otherwise the page is zero except byte 31, which is 0x60.
        byte[] data = new byte[32];
        if (activate) {
            // 30 * 60 = 1800 seconds is converted to a time code, which createFlashNowFrame then
            // clamps to at most 7.
            byte[] tmp = createFlashNowFrame(barcode, protocolCode, accessCode, (short) PLRequestTypeDataLED.getAdjustedTimeCode((short) (30*60)), strongLed);
            System.arraycopy(tmp, 0, data, 0, tmp.length);
            data[31] = (byte)0x42;
        } else {
            data[31] = (byte)0x60;
        }
        return createD1PLFrame(LDPAGEn, feedbackInfo, protocolCode, carrierFrequency, Utils.convertToByteArray(barcode.getPLId()), Utils.convertShortToByteArray(accessCode,false), data, getLenthFieldForLDPAGEn(ESLType.LED_CMD_REGISTER, false));
    }

    public static byte[] createFlashNowFrame(ValidESLBarcode barcode, byte protocolCode, int accessCode, short time, boolean strongLed) {

        byte[] plAddress = Utils.convertToByteArray(barcode.getPLId());

        // 0x3f is the same value as BEEP.
        final byte commandId = 0x3f;
        final byte feedbackMask = PLFrameSpecification.feedbackInfo;
        final byte carrierFreqMask = PLFrameSpecification.carrierFrequency;

        byte[] plFrame = new byte[11];


        byte finalProtocol = (byte) (carrierFreqMask | protocolCode);
        byte finalCommandId = (byte) (feedbackMask | commandId);

        plFrame[0] = finalProtocol;

        plFrame[1] = plAddress[0];
        plFrame[2] = plAddress[1];
        plFrame[3] = plAddress[2];
        plFrame[4] = plAddress[3];

        plFrame[5] = finalCommandId;

        // The time code has three bits in byte 6 (bits 3-5), so values above 7 are clamped to 7;
        // negative values are not clamped. Without strongLed the low two bits are set, so time 5
        // gives 0x28 strong and 0x2B otherwise.
        if (time>7) time = 7;
        plFrame[6] = (byte) (time<<3);
        if (!strongLed) plFrame[6] = (byte) (plFrame[6] | 0x03);

        byte[] tmpAccessCode = Utils.convertIntToByteArray(accessCode, false);
        plFrame[7] = tmpAccessCode[1];
        plFrame[8] = tmpAccessCode[0];

        // The checksum covers bytes 0-8, since there is no data section.
        byte[] abyChecksum = CRCCalcalcator.calc(plFrame, 9);
        plFrame[9] = abyChecksum[0];
        plFrame[10] = abyChecksum[1];

        return  plFrame;

    }


    /**
     * IR Key data frame
     *
     * @param byCommandId The mask of what command ID to use
     * @param byprotocolCode the protocol use
     * @param abyPLAddress The physical address of the ESL
     * @param abyCodeData The code data to use for the frame
     * @param abyPLData The data to add to the frame
     * @param byLength the length field of the frame
     *
     * @return IR KeyData frame data
     */
    public static byte[] createIRKeyDataFrame(byte byCommandId, byte byprotocolCode, byte[] abyPLAddress, byte[] abyCodeData, byte[] abyPLData, byte byLength) {
        // IR key frames always send feedback mask 0.
        byte byFeedBack = 0;  //No feedback for IR
        return PLFrameSpecification.createD1PLFrame(byCommandId, byFeedBack, byprotocolCode, carrierFrequency, abyPLAddress, abyCodeData, abyPLData, byLength);
    }

    /**
     * Transmits a correct checksum frame. Right now, we do not differentiate between different checksum modules... That is  the ESL has
     * to have the correct LD2b mode running, and used the indexing therein.
     * @param plID The physical ID to set in the frame
     * @param protocolCode the protocol use
     * @param baseModeReg which base mode toggle to update
     * @param baseModRegChkSum which checksum result to report
     * @return The frame to output
     */
    public static byte[] createCheckSumOkFrame(long plID, byte protocolCode, byte baseModeReg, int baseModRegChkSum, byte chkMode) {
        return createCheckSumFrame(plID, protocolCode, baseModeReg, baseModRegChkSum, chkMode,CH2BYTEOK);
    }

    /**
     * Same as above, but for not OK frames
     * @param plID The physical ID to set in the frame
     * @param protocolCode the protocol use
     * @param baseModeReg which base mode toggle
     * @param baseModRegChkSum which checksum result to report
     * @return The frame to output
     */
    public static byte[] createCheckSumNokFrame(long plID, byte protocolCode, byte baseModeReg, int baseModRegChkSum,byte chkMode) {
        return createCheckSumFrame(plID, protocolCode, baseModeReg, baseModRegChkSum,chkMode, CH2BYTENOK);
    }


    private static byte[] createCheckSumFrame(long plID, byte protocolCode, byte baseModeReg, int baseModRegChkSum,byte chkMode,byte commandId) {

        // baseModeReg goes in bits 3-7 and chkMode in bits 0-2; a chkMode above 7 overlaps the
        // register bits.
        byte lenField = (byte) (baseModeReg << 3);
        lenField |= (chkMode);

        byte [] crc = Utils.convertToByteArray(baseModRegChkSum);

        // This swap and the one in createD1PLFrame cancel out. Bytes 7-8 receive the first two
        // converted bytes in their original order.
        byte tempByte = crc[0];
        crc[0]=crc[1];
        crc[1]=tempByte;

        return PLFrameSpecification.createD1PLFrame(commandId, feedbackInfo, protocolCode, carrierFrequency,
                Utils.convertToByteArray(plID), crc, null, lenField);
    }
}
