package se.tortevio.infrastructure.basestation.ir;

/**
 * Class dealing with all the IR frame specification
 * 
 */
@SuppressWarnings("nls")
public final class TransceiverFrameSpecification {
    
    /**
     * Private constructor to avoid instances
     */
    private TransceiverFrameSpecification() { }

    /**
     * Setting of parameter to the transceiver
     */
    static final byte TRX_SETPARAM_COMMANDID = 0;

    /**
     * Reading of parameter from the transceiver
     */
    static final byte TRX_GETPARAM_COMMANDID = 1;

    /**
     * Transmit frame command
     */
    static final byte TRX_FRAME_COMMANDID = 2;

    /**
     * Transceiver transmit mask
     */
    static final byte TRX_TXMASK_COMMANDID = 4;

    /**
     * Memory writing command
     */
    static final byte TRX_WRITEMEM_COMMANDID = 5;

    /**
     * Memory reading command
     */
    static final byte TRX_READMEM_COMMANDID = 6;

    /**
     * Filling memory with constant pattern command
     */
    static final byte TRX_FILLMEM_COMMANDID = 7;

    /**
     * Calculate checksum command
     */
    static final byte TRX_CALCSUM_COMMANDID = 8;

    /**
     * Go Application command
     */
    static final byte TRX_GO_COMMANDID = 9;

    /**
     * RAM test command
     */
    static final byte TRX_RAMTEST_COMMANDID = 10;

    /**
     * Setup the transceiver IR filtering
     */
    static final byte TRX_FILTFRAME_COMMANDID = 11;

    /**
     * Loopback command
     */
    static final byte TRX_LOOPBACK_COMMANDID = 12;
    
    /**
     * Transceiver receive mask
     */
    static final byte TRX_RXMASK_COMMANDID = 13;

    /**
     * Assign an address to a transceiver
     */
    static final byte TRX_ASSIGN_COMMANDID = 14;

    /**
     * Activate n COMX command 
     */
    static final byte TRX_ACTIVATE_COMMANDID = 15;

    /**
     * Ping transceiver 
     */
    static final byte TRX_PING_COMMANDID = 16;

    /**
     * Transceiver 2nd harwareid 
     */
    static final byte TRX_HWID2_COMMANDID = 17;

    /**
     * debug to activate transceiver to aggregated data
     */
    static final byte TRX_DEBUG_COMMANDID = 18;

    /**
     *  Simple request frame. 
     */
    static final byte TRX_NRFRAME_COMMANDID = 19;    
    
       
    /**
     * Transceiver Ramtest Command
     * @param bylowAddress,  lower part of 32 bit address
     * @param byhighAddress, higher part of 32 bit address
     * @return byte array with ramtest command 
     */
    public static byte[] getTRXCMD_RAMTESTFrame(byte[] bylowAddress, byte[] byhighAddress) {
    	// Each address array must hold at least two bytes, and only indexes 0 and 1 are read.
    	// Their two bytes are written in reverse order, unlike in the write and checksum frames.
    	// Example: bylowAddress {0x12, 0x34} and byhighAddress {0x56, 0x78} give {10, 0x34, 0x12,
    	// 0x78, 0x56}.
    	byte [] abyRamTest = new byte[5];
        abyRamTest[0] = TRX_RAMTEST_COMMANDID;
        abyRamTest[1] = bylowAddress[1];
        abyRamTest[2] = bylowAddress[0];    	
        abyRamTest[3] = byhighAddress[1];
        abyRamTest[4] = byhighAddress[0];    	
        return abyRamTest;
    }
    
    /**
     * Fill memory frame with constant pattern command
     * Uses NO parameters for the command! 16 bit that
     * is used has preset values.   
     * @return byte array with fill command 
     */
    public static byte[] getTRXCMD_FILLMEMFrame() {
        // All seven bytes are fixed, so the frame never depends on caller input.
        byte[] abyFillMemory = new byte[7];

        abyFillMemory[0] = TRX_FILLMEM_COMMANDID;
        abyFillMemory[1] = 0;
        abyFillMemory[2] = (byte)0x80;
        abyFillMemory[3] = 0x00;
        abyFillMemory[4] = (byte)0xFB;
        abyFillMemory[5] = (byte)0x7F;
        abyFillMemory[6] = 0x00;

        return abyFillMemory;
    }

    
    /**
     *  Filling of transceiver memory with a array of bytes.
     * 
     * @param memType type of memory to write into
     * @param startAddress start address to write data into
     * @param memData data array to write
     * @return byte array with the request.
     */
    public static byte[] getTRXCMD_WRITEMEMFrame(byte memType, byte[] startAddress, byte[] memData) {
        // The frame is four header bytes followed by memData, so an empty memData gives a
        // four-byte frame. startAddress must hold at least two bytes. It is copied in the given
        // order, without the swap done in the RAM test frame.
        byte[] abyWriteMemory = new byte[4 + memData.length]; 

        abyWriteMemory[0] = TRX_WRITEMEM_COMMANDID;
        abyWriteMemory[1] = memType;
        abyWriteMemory[2] = startAddress[0];
        abyWriteMemory[3] = startAddress[1];

        for (int nCount = 0; nCount  < memData.length; nCount++) {
            abyWriteMemory[nCount+4] = memData[nCount];
        }

        return abyWriteMemory;
    }
    
    /**
     * Method collecting calculate checksum frame.<br> 
     * The parameter definition and command length is defined in the IR Communication 
     * Specification and may be slightly modified in the latest version of the 
     * document. Please refer to the IR communication document for any modifications.
     *
     * @param memType     = Type of Memory to be summed.
     * @param startAddress  Start address of pattern, 
     * @param endAddress    End   address of pattern;
     * @return byte array with the valid command
     */
    public static byte[] getTRXCMD_CALCSUMFrame(byte memType, byte[] startAddress, byte[] endAddress) {
        // Six bytes. Only the first two bytes of each address array are used, copied in the given
        // order.
        byte[] abyFrame = new byte[6];
        abyFrame[0] = TRX_CALCSUM_COMMANDID;
        abyFrame[1] = memType;
        abyFrame[2] = startAddress[0];
        abyFrame[3] = startAddress[1];
        abyFrame[4] = endAddress[0];
        abyFrame[5] = endAddress[1];
        return abyFrame;
    }
    
    /**
     * Go application frame. The start address argument is ignored, the
     * application is always started at the preset address 0x8000.
     * @param startAddress not used
     * @return byte array with go command
     */
    public static byte[] getTRXCMD_GOFrame(byte[] startAddress) {
        // The argument is never read, so it may be null.
        byte[] abyFrame = new byte[3];
        abyFrame[0] = TRX_GO_COMMANDID;
        abyFrame[1] = (byte)0x80;
        abyFrame[2] = 0x00;
        return abyFrame;
    }
    
    /**
     * Method collecting Assign an address to the matching transceiver frame.<br> 
     * The parameter definition and command length is defined in the IR Communication 
     * Specification and may be slightly modified in the latest version of the 
     * document. Please refer to the IR communication document for any modifications.
     *
     * @param TRXHWID harware id in ascii to broadcast to
     * @param byTRXAddress, address to assign to trx
     * @return byte array with the valid command
     */
    public static byte[] getTRXCMD_ASSIGNFrame(String TRXHWID, byte byTRXAddress) {
		// Layout is the command id, the address, then 32 hardware id bytes at indexes 2 to 33.
		// Each char is cast to byte, which keeps only its low 8 bits, so non-ASCII characters are
		// not preserved. An id longer than 32 characters throws ArrayIndexOutOfBoundsException,
		// and a shorter one is padded with spaces. Example: "AB12" fills indexes 2 to 5, and 0x20
		// fills 6 to 33.
		byte[] abyFrame = new byte[32+2]; // 32=hardwareidlength, 1=address, 1=commandid
		
		// set the frame command to type assign
		abyFrame[0] = TRX_ASSIGN_COMMANDID;

		// set n1 to the wanted address
		abyFrame[1] = byTRXAddress;

		int nHardwareIDLength = TRXHWID.length();
		// set bytes in the record to the TRX hardware-ID
		for(int nCount = 2; nCount < 2 + nHardwareIDLength; nCount++)  {
			abyFrame[nCount] = (byte)TRXHWID.charAt(nCount-2);
		}

		// set the remaining bytes of the record to spaces
		for(int nCount = 2 + nHardwareIDLength; nCount < 32+2; nCount++)  {
			abyFrame[nCount] = 0x20; // set extra space to the hardwareid
		}
		
		return abyFrame;
	}

    /**
     * Unused method to deside on the hardwareid to assign to transceivers. Not implemented.
     * @param HWID hardware id
     * @return always null
     */
	public static byte[] getTRXHWIDCommand(long HWID) {
		return null;
	}
    
    /**
     * Collects the command data to set the Broadcasted transmitters parameters. Not implemented.
     *
     * @param TRXPAR_DELAY to set to transceiver
     * @param ParamValue value to set
     * @param TRXAddress tranceiver address to set 
     * @return always null
     */
    public static byte[] getTD_SETTRXPARFRAME(int TRXPAR_DELAY, int ParamValue, byte TRXAddress)
    {
        byte[] cmdBuffer = null;
        return cmdBuffer;
    }

    /**
     * Collects the command data to set the TRX parameters and returns the data. All
     * variables are kept in one byte array.<br>
     * The parameter definition and command length is defined in the IR Communication 
     * Specification and may be slightly modified in the latest version of the 
     * document. Please refer to the IR communication document for any modifications.
     * 
     *
     * @param byParamID ID of the loaded parameter.
     * @param abyParamValue Byte array containing the new parameters data. (corresponding to 
     *        the parameter ID)
     * @return byte array with command
     */
    public static byte[] getTRXCMD_SETPARAM(byte byParamID, byte[] abyParamValue)
    {
        int nParamValueLength = abyParamValue.length; // length of the parameter value

        // The frame is two header bytes plus the parameter value, so an empty value gives a
        // two-byte frame.
        byte[] abySetParam = new byte[2 + nParamValueLength];

        abySetParam[0] = TRX_SETPARAM_COMMANDID;
        abySetParam[1] = byParamID;

        // Adding all parameter values.
        for (int nCount = 2; nCount < (nParamValueLength + 2); nCount++) {
            abySetParam[nCount] = abyParamValue[nCount - 2];
        }

        return abySetParam;
    }

    /**
     * Collects the command data to read the TRX parameters and returns the data. 
     * All variables are kept in one byte array.<br>
     * The parameter definition and command length is defined in the IR Communication 
     * Specification and may be slightly modified in the latest version of the 
     * document. Please refer to the IR communication document for any modifications.
     * 
     *
     * @param byParamID ID of the loaded parameter.
     * @return byte array with command
     */
    public static byte[] getTRXCMD_GETPARAM(byte byParamID)
    {
        byte[] abyGetParam = new byte[2];
        abyGetParam[0] = TRX_GETPARAM_COMMANDID;
        abyGetParam[1] = byParamID;
        return abyGetParam;
    }
    
    /**
     * Collects the command data to transmit the current transmit buffer (no arg) 
     * and returns the data. 
     * All variables are kept in one byte array.<br>
     * The parameter definition and command length is defined in the IR Communication 
     * Specification and may be slightly modified in the latest version of the 
     * document. Please refer to the IR communication document for any modifications.
     * 
     *
     * @return byte array with command
     */
    public static byte[] getTRXCMD_FRAME()
    {
        byte[] abyFrame = new byte[1];
        abyFrame[0] = TRX_FRAME_COMMANDID;
        return abyFrame;
    }

    /**
     * Collects the command data to set the transmit IR mask 
     * and returns the data. 
     * 
     * All variables are kept in one byte array, 
     *
     *
     * @param abyMaskbits bytebuffer with maskbits to set
     * 
     * @return byte array with command
     */
    public static byte[] getTRXCMD_TXMASK(byte[] abyMaskbits)
    {
        int nMaskLength = abyMaskbits.length; // length of the mask

        // One command byte plus the mask. An empty mask yields only the command id.
        byte[] abyTrasmitMask = new byte[1 + nMaskLength];

        abyTrasmitMask[0] = TRX_TXMASK_COMMANDID;

        for (int nCount = 1; nCount <= nMaskLength; nCount++) {
            abyTrasmitMask[nCount] = abyMaskbits[nCount - 1];
        }

        return abyTrasmitMask;
    }
    
    /**
     * Collects the command data to read from the transceiver memory 
     * and returns the data. 
     * 
     * All variables are kept in one byte array.<br>
     * The parameter definition and command length is defined in the IR Communication 
     * Specification and may be slightly modified in the latest version of the 
     * document. Please refer to the IR communication document for any modifications.
     *
     *
     * @param byMemoryType
     * @param byHighStartAddress
     * @param byLowStartAddress
     * @param byDataLength
     * @return byte array with command
     */
    public static byte[] getTRXCMD_READMEM(
            byte byMemoryType, byte byHighStartAddress, byte byLowStartAddress, byte byDataLength)
    {
        // Five bytes: the command id, the memory type, the high address byte, the low address byte
        // and the length. The length is a single signed byte, so lengths 128 to 255 are passed as
        // negative values with the same bit pattern.
        byte[] abyReadMemory = new byte[5];

        abyReadMemory[0] = TRX_READMEM_COMMANDID;
        // Any nonzero memory type is sent as 1, so only the values 0 and 1 reach the transceiver.
        if (byMemoryType == 0) {
            abyReadMemory[1] = 0;
        } else {
            abyReadMemory[1] = 1;
        }
        abyReadMemory[2] = byHighStartAddress;
        abyReadMemory[3] = byLowStartAddress;
        abyReadMemory[4] = byDataLength;

        return abyReadMemory;
    }
    
    /**
     * Collects the command data to read the PING transceiver frame and returns the data. All
     * variables are kept in one byte array.<br>
     * The parameter definition and command length is defined in the IR Communication 
     * Specification and may be slightly modified in the latest version of the 
     * document. Please refer to the IR communication document for any modifications.
     *
     * @param TRXHWID hardware id used for identifying transceiver frames
     * @param byTRXAddress transceiver address.
     * @return byte array with command
     */
	public static byte[] getTRXCMD_PINGFrame(String TRXHWID, byte byTRXAddress) {
		
		// Same 34-byte layout as the assign frame: the command id, the address, then the hardware
		// id padded with spaces to 32 bytes. An id over 32 characters throws
		// ArrayIndexOutOfBoundsException.
		byte[] abyFrame = new byte[32+2]; // 32=hardwareidlength, 1=address, 1=commandid
		
		// set the frame command to type ping
		abyFrame[0] = TRX_PING_COMMANDID;

		abyFrame[1] = byTRXAddress;

		int nHardwareIDLength = TRXHWID.length();
		// set bytes in the record to the TRX hardware-ID
		for(int nCount = 2; nCount < 2 + nHardwareIDLength; nCount++)  {
			abyFrame[nCount] = (byte)TRXHWID.charAt(nCount-2);
		}

		// set the remaining bytes of the record to spaces
		for(int nCount = 2 + nHardwareIDLength; nCount < 32+2; nCount++)  {
			abyFrame[nCount] = 0x20; // set extra space to the hardwareid
		}
		
		return abyFrame;
	}
	
	/**
	 * Collects the command data to read the ACTIVATE COMX
	 * and returns the data.
	 *
	 * @param nPortNum communication port number to activate or not
	 * @return byte array with command
	 */
	public static byte[] getTRXCMD_ActivateFrame(byte nPortNum) {
		
		// Two bytes: the command id, then the port number as given, with no range check.
		byte[] abyFrame = new byte[2];
		
		// set the frame command to type activate
		abyFrame[0] = TRX_ACTIVATE_COMMANDID;
		
		// add the port number to activate
		abyFrame[1] = nPortNum;
		
		return abyFrame;
	}
    
    /**
     * Get type of frame as a string
     * @param abyRequestFrame the frame of interest.
     * @return description of the frame type
     */
    public static String getFrameType(byte[] abyRequestFrame) {
        // The checks read index 9, so the frame must hold at least ten bytes. The builders in this
        // class put the command id at index 0, so a frame passed here has nine bytes ahead of the
        // id. Only five command ids get a name; any other id gives "Unknown Command". The ids
        // differ, so at most one check matches.
        String szFrameType = "Unknown Command";
        
        // the command id is found at position 9 of the request frame
        if (abyRequestFrame[9] == TRX_FILLMEM_COMMANDID) {
            szFrameType = "--TRXCMD_FILLMEMFrame--";
        }
        if (abyRequestFrame[9] == TRX_SETPARAM_COMMANDID) {
            szFrameType = "--TRXCMD_SETPARAM--";
        }
        if (abyRequestFrame[9] == TRX_WRITEMEM_COMMANDID) {
            szFrameType = "--TRX_WRITEMEM--";
        }
        if (abyRequestFrame[9] == TRX_GETPARAM_COMMANDID) {
            szFrameType = "--TRX_GETPARAM--";
        }
        if (abyRequestFrame[9] == TRX_GO_COMMANDID) {
            szFrameType = "--TRX_GO--";
        }


        return szFrameType;
    }

    
}
