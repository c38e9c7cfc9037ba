package se.tortevio.pricerlabel.irKey;

import se.tortevio.framecodec.Utils;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.broadcast.ShowViewD2DMCommand;
import se.tortevio.serverapi.ec.IRKeyButtonEntry;
import se.tortevio.serverapi.ec.IRKeyButtonType;
import se.tortevio.serverapi.ec.IRKeyDMDuration;
import se.tortevio.serverapi.ec.IRKeyDMPage;

public class IRKeyFrameGenerator {
	public static final byte PROTOCOL_ID = (byte) 0x86;

	/**
	 * Generate data Frames
	 *
	 */
	public static byte[] getDataFramesForCommand(IRKeyButtonEntry btn) {

		// Segment buttons get a Scroll1 frame. Every other button type is built as a DM frame.
		if (btn.getButtonType() == IRKeyButtonType.Segment) {
			return getDataForSegment(btn);
		} else {
			return getDataForDM(btn);
		}
	}

	/**
	 * 1st step of DigitalMobile Bitmap
	 */
	private static byte[] getDataForDM(IRKeyButtonEntry btn) {
		short keyCode = (short) PLDBManager.getSingletonX().getSystemKeyCode();
		// DM SmartTAG buttons on pages other than the price and barcode pages use a view-specific
		// key code instead of the system key code.
		if((btn.getButtonType() == IRKeyButtonType.DM_SmartTAG) && (btn.getDmPage() != IRKeyDMPage.PricePage && btn.getDmPage() != IRKeyDMPage.BarcodePage)){
			keyCode = ShowViewD2DMCommand.calcViewKeyCode((byte)btn.getDmPage().getDbId());
		}
		return PLFrameSpecification.createIRKeyDataFrame(btn.getButtonType().getCommandId(),btn.getButtonType().getProtocolId(), Utils.convertIntToByteArray(0, false),
				Utils.convertShortToByteArray(keyCode, false), new byte[] { (byte) 0xFF }, getLenField(btn.getDmPage(),btn.getDmDuration()));
	}

	/**
	 * Bit 0 is always set. The price page adds only bit 1. Other pages put page+1 at bit 3 and up,
	 * and SemiPermanent adds bit 7. For example, page 2 gives 1 | (3<<3) = 0x19, or 0x99 when
	 * semi-permanent. A page+1 above 15 reaches bit 7.
	 */
	private static byte getLenField(IRKeyDMPage dmPage, IRKeyDMDuration dur) {
		byte duration = 1;
		if(dmPage == IRKeyDMPage.PricePage){
			duration |= 2;
		}else {
			byte page = (byte) (1+(byte)dmPage.getPage());
			page = (byte) (page<<3);
			duration |= page;

			if (dur == IRKeyDMDuration.SemiPermanent) {
				duration |= 0b10000000;
			}
		}

		return duration;
	}

	/**
	 * 1st Step of Scroll1-Frame
	 */
	private static byte[] getDataForSegment(IRKeyButtonEntry btn) {
		return PLFrameSpecification
				.createScroll1ntFrame(btn.getButtonType().getProtocolId(), PLDBManager.getSingletonX().getSystemKeyCode(), btn.getSegmentPage().getRegister(), btn.getSegmentDuration().getDuration());
	}

	/**
	 * This method will return the correct register id for IR-Key
	 * 
	 * Button 0  -> 0x10
	 * Button 1  -> 0x0F
	 * Button 2  -> 0x0E
	 * Button 3  -> 0x0D
	 * Button 4  -> 0x0C
	 * Button 5  -> 0x0B
	 * Button 6  -> 0x0A
	 * Button 7  -> 0x09
	 * Button 8  -> 0x08
	 * Button 9  -> 0x07
	 * Button 10 -> 0x06
	 * Button 11 -> 0x05
	 * Button 12 -> 0x04
	 * Button 13 -> 0x03
	 * Button 14 -> 0x02
	 * Button 15 -> 0x01
	 */
	public static byte getIRKeyButtonRegisterId(IRKeyButtonEntry btn) {
		// Buttons outside 0..15 are not checked and give ids outside 0x01..0x10.
		return (byte) (16 - btn.getButton());
	}

}
