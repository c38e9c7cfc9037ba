/*
 * Lists special frame types by id. Frame uses REGULAR when no type is given, and KEYCODE_FRAME
 * carries -1.
 */
package se.tortevio.infrastructure.basestation.ir;

/**
 *         this type is used to define special frame types.
 * 
 */

public enum FrameType {
	KEYCODE_FRAME(-1), REGULAR(0), DISP_CTRL_FRAME(0x20), LDBMODE_FRAME(0x21), PING_FRAME(0x23), LD2BYTE_FRAME(0x24), FALSE_ACK_FRAME(0x2A), FALSE_ACK_LAST_FRAME(0x2B), FALSE_ACK_FIRST_FRAME(0x2C), FLASH_LED_FRAME(0x2F), SNAC_FRAME(0x30), ROAM_FRAME(0x63);

	private int id;

	private FrameType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * The id is changed on the shared enum constant, so every user of that constant sees the new
	 * value.
	 */
	public void setId(int id) {
		this.id = id;
	}

}
