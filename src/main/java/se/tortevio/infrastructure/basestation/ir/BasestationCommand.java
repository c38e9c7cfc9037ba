/*
 * Lists basestation command codes. getValue returns the code as a byte, which Frame compares with
 * the command byte of a request.
 */
package se.tortevio.infrastructure.basestation.ir;

/**
 *         This class contains commands used with the basestation.
 * 
 */

public enum BasestationCommand {

	/**
	 * Codes run from 0x01 to 0x12 and then from 0x20 to 0x22. All are below 0x80, so the byte cast
	 * leaves them unchanged.
	 */
	TD_TRIRPL(0x01), TD_IRTXMASK(0x02), TD_SETPAR(0x03), TD_GETPAR(0x04), TD_SETTRXPAR(0x05), TD_GETTRXPAR(0x06), TD_WRMEM(0x07), TD_RDMEM(0x08), TD_FILLMEM(0x09), TD_CALCCHK(0x0A), TD_DLPLD(0x0B), TD_GO(0x0C), TD_RAMTST(0x0D), TD_TRXLOCCMD(0x0E), TD_TRXLOCCMD2(0x0F), TD_IRRXMASK(0x10), TD_CABLE_CMD(0x11), TD_GETPAR_STATUS(0x12), TD_IMAGE(0x20), TD_PACKET(0x21), TD_SWITCHENV(0x22);

	private int id;

	private BasestationCommand(int id) {
		this.id = id;
	}

	public byte getValue() {
		return (byte) id;
	}

}
