/*
 * Lists basestation parameter ids. Each id is below 0x80, so getValue's byte cast keeps it
 * unchanged.
 */
package se.tortevio.infrastructure.basestation.ir;

/**
 *         Basestation related parameters.
 * 
 */
public enum BasestationParams {
	PARAM_LED(0x00), PARAM_OPERSTATE(0x04), PARAM_SWID(0x08), PARAM_HWID(0x09), PARAM_TXMASKLIM(0x0B), PARAM_SCTMOUT(0x0E), PARAM_TXPOW(0x14), PARAM_BSNAME(0x21);

	private int id;

	private BasestationParams(int id) {
		this.id = id;
	}

	public byte getValue() {
		return (byte) id;
	}
}
