/*
 * Enumerates the command codes carried in the first byte of IR data. For each code it binds a
 * factory that parses a bytes provider into a typed source and a factory that turns such a source
 * back into a bytes provider. DMFrameCodec picks the constant with getDMIRCommand and then calls
 * getIRSource or getIRBytes on it. Each bytes factory returns the source itself after checking
 * that it is that command's own source class, so that class also serves as the IRBytesProvider.
 * Any other class throws IllegalArgumentException. Codes without a case fall to
 * NOT_A_DM_IR_COMMAND.
 */
package se.tortevio.framecodec;

import se.tortevio.framecodec.dmdata.DMIRBytesProviderFactory;
import se.tortevio.framecodec.dmdata.DMIRSourceAledOnNOk;
import se.tortevio.framecodec.dmdata.DMIRSourceAledOnOk;
import se.tortevio.framecodec.dmdata.DMIRSourceBatNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceBatOK;
import se.tortevio.framecodec.dmdata.DMIRSourceFWNOK;
import se.tortevio.framecodec.dmdata.DMIRSourceFWOK;
import se.tortevio.framecodec.dmdata.DMIRSourceFactory;
import se.tortevio.framecodec.dmdata.DMIRSourceLDAccDM;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataDM;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataDMNoAck;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;
import se.tortevio.framecodec.dmdata.DMIRSourcePageCRCNOK;
import se.tortevio.framecodec.dmdata.DMIRSourcePageCRCOK;
import se.tortevio.framecodec.dmdata.DMIRSourcePingDM;
import se.tortevio.framecodec.dmdata.DMIRSourcePreVerifyDM;
import se.tortevio.framecodec.dmdata.DMIRSourceSetBasePageNDM;
import se.tortevio.framecodec.dmdata.DMIRSourceSetMasterKeyDM;
import se.tortevio.framecodec.dmdata.DMIRSourceUnknown;
import se.tortevio.framecodec.dmdata.DMIRSourceVerifyDM;

public enum DMIRCommand {

	
	/**
	 * Arguments are the code, the source constructor, the minimum size reported by getMinSize, and
	 * the bytes factory.
	 */
	VERIFY_DM((byte) 1, DMIRSourceVerifyDM::new, 1, irSource -> {
		if (irSource instanceof DMIRSourceVerifyDM) {
			return (DMIRSourceVerifyDM) irSource;
		}
		// A source of any other class, such as one built for a different command, fails here
		// instead of being rendered under this command.
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	SET_MASTERKEY_DM((byte) 3, DMIRSourceSetMasterKeyDM::new, 4, irSource -> {
		if (irSource instanceof DMIRSourceSetMasterKeyDM) {
			return (DMIRSourceSetMasterKeyDM) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	LDACC_DM((byte) 4, DMIRSourceLDAccDM::new, 3, irSource -> {
		if (irSource instanceof DMIRSourceLDAccDM) {
			return (DMIRSourceLDAccDM) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),	
	LDDATA_PI((byte) 5, DMIRSourceLDDataPI::new, 4, irSource -> {
		if (irSource instanceof DMIRSourceLDDataPI) {
			return (DMIRSourceLDDataPI) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	/**
	 * The largest minimum size of all constants, 7.
	 */
	SET_BASE_PAGEn_DM((byte) 16, DMIRSourceSetBasePageNDM::new, 7, irSource -> {
		if (irSource instanceof DMIRSourceSetBasePageNDM) {
			return (DMIRSourceSetBasePageNDM) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	LDDATA_DM((byte) 32, DMIRSourceLDDataDM::new, 3, irSource -> {
		if (irSource instanceof DMIRSourceLDDataDM) {
			return (DMIRSourceLDDataDM) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	LDDATA_DM_NOACK((byte) 33, DMIRSourceLDDataDMNoAck::new, 3, irSource -> {
		if (irSource instanceof DMIRSourceLDDataDMNoAck) {
			return (DMIRSourceLDDataDMNoAck) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	BAT_OK((byte) 58, DMIRSourceBatOK::new, 1, irSource -> {
		if (irSource instanceof DMIRSourceBatOK) {
			return (DMIRSourceBatOK) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),	
	BAT_NOK((byte) 59, DMIRSourceBatNOK::new, 1, irSource -> {
		if (irSource instanceof DMIRSourceBatNOK) {
			return (DMIRSourceBatNOK) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	FW_OK((byte) 67, DMIRSourceFWOK::new, 3, irSource -> {
		if (irSource instanceof DMIRSourceFWOK) {
			return (DMIRSourceFWOK) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	FW_NOK((byte) 68, DMIRSourceFWNOK::new, 3, irSource -> {
		if (irSource instanceof DMIRSourceFWNOK) {
			return (DMIRSourceFWNOK) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	PING_DM((byte) 72, DMIRSourcePingDM::new, 1, irSource -> {
		if (irSource instanceof DMIRSourcePingDM) {
			return (DMIRSourcePingDM) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	PRE_VERIFY_DM((byte) 81, DMIRSourcePreVerifyDM::new, 1, irSource -> {
		if (irSource instanceof DMIRSourcePreVerifyDM) {
			return (DMIRSourcePreVerifyDM) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	ALED_ON_OK((byte) 82, DMIRSourceAledOnOk::new, 3, irSource -> {
		if (irSource instanceof DMIRSourceAledOnOk) {
			return (DMIRSourceAledOnOk) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	ALED_ON_NOK((byte) 83, DMIRSourceAledOnNOk::new, 3, irSource -> {
		if (irSource instanceof DMIRSourceAledOnNOk) {
			return (DMIRSourceAledOnNOk) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	PAGE_CRC_OK((byte) 84, DMIRSourcePageCRCOK::new, 4, irSource -> {
		if (irSource instanceof DMIRSourcePageCRCOK) {
			return (DMIRSourcePageCRCOK) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),
	PAGE_CRC_NOK((byte) 85, DMIRSourcePageCRCNOK::new, 4, irSource -> {
		if (irSource instanceof DMIRSourcePageCRCNOK) {
			return (DMIRSourcePageCRCNOK) irSource;
		}
		throw new IllegalArgumentException("Unable to create bytes provider from : " + irSource.getClass());
	}),	
	/**
	 * Fallback for unmapped codes: its source factory builds DMIRSourceUnknown and its bytes
	 * factory returns null, so getIRBytes, and with it DMFrameCodec.getIRDataProvider, yields null
	 * for such a source. Its code -1 is byte 0xFF.
	 */
	NOT_A_DM_IR_COMMAND((byte) -1, DMIRSourceUnknown::new, -1, irSource -> null);

	private final byte dmCmd; 
	private final int minSize;
	private final DMIRSourceFactory factory;
	private final DMIRBytesProviderFactory bytesFactory;

	/**
	 * The factory comes before minSize here, unlike the field order, so new constants must keep
	 * this argument order.
	 */
	DMIRCommand(byte dmCmd, DMIRSourceFactory factory, int minSize, DMIRBytesProviderFactory bytesFactory) {
		this.dmCmd = dmCmd;
		this.factory = factory;
		this.bytesFactory = bytesFactory;
		this.minSize = minSize;
	}

	/**
	 * Maps a code to its constant through a fixed switch. A new constant needs a matching case
	 * here, or its code resolves to NOT_A_DM_IR_COMMAND. For example, 32 gives LDDATA_DM and 2
	 * gives the fallback.
	 */
	public static DMIRCommand getDMIRCommand(byte dmCmd) {
		switch (dmCmd) {
			case 1:
				return VERIFY_DM;
			case 3:
				return SET_MASTERKEY_DM;
			case 4:
				return LDACC_DM;
			case 5:
				return LDDATA_PI;
			case 16:
				return SET_BASE_PAGEn_DM;
			case 32:
				return LDDATA_DM;
			case 33:
				return LDDATA_DM_NOACK;
			case 58:
				return BAT_OK;
			case 59:
				return BAT_NOK;
			case 67:
				return FW_OK;
			case 68:
				return FW_NOK;
			case 72:
				return PING_DM;
			case 81:
				return PRE_VERIFY_DM;
			case 82:
				return ALED_ON_OK;
			case 83:
				return ALED_ON_NOK;
			case 84:
				return PAGE_CRC_OK;
			case 85:
				return PAGE_CRC_NOK;
			default:
				return NOT_A_DM_IR_COMMAND;
		}
	}
	
	/**
	 * The provider is passed through whole, so the source factory reads byte 0 again along with
	 * the rest of the data.
	 */
	public IRSource<DMIRCommand> getIRSource(IRBytesProvider provider) {
		return factory.create(provider);
	}
	
	/**
	 * Throws IllegalArgumentException when the source's class does not match this constant.
	 */
	public IRBytesProvider getIRBytes(IRSource<DMIRCommand> source) {
		return bytesFactory.create(source);
	}

	public byte getDmCmd() {
		return dmCmd;
	}

	public int getMinSize() {
		return minSize;
	}

}
