package se.tortevio.framecodec.dmdata.lddatapi;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRSourceLDDataPI;

/**
 * Packet info datablock for sending image content to the DMSpecialization
 *
 */
public class PIDataImage implements PIData{
	
	private final int dataSize;
	private final CompressionType compType;
	private final byte page;
	private final short width;
	private final short height;
	private final short xPos;
	private final short yPos;
	private final short keyCode;
	private final boolean updateDisplay;
	private final boolean setBasePage;
	private final Set<Byte> usedRegisters;
	private final boolean supportsSetBasepage;
	private final boolean enableLedControl;
	private final boolean enableLed;
	private final boolean strongLed;
	private final boolean useVerifyDM;
	private final boolean isDMPL;
	private final boolean enableBusyBlinkControl;
	private final boolean enableBusyBlink;
			
	

	/**
	 * The ids are the values written to byte 4. Id 1, or any other unlisted value, makes create
	 * throw.
	 */
	public enum CompressionType{
		NONE( (byte) 0),
		RUNNING_LENGTH( (byte) 2);
		private final byte id;
		
		private CompressionType(byte id){
			this.id = id;
		}
		
		public byte getId(){
			return this.id;
		}
		
		public static CompressionType create(byte id){
			switch (id) {
				case 0: return NONE;
				case 2: return RUNNING_LENGTH;
					
				default: throw new IllegalArgumentException("Unknown packet info type");
			}
		}
	}
	
	/**
	 * Rebuilds the block from received data. Byte 16 holds the flags: 0x80 update display, 0x40
	 * LED control, 0x20 LED, 0x10 strong LED, 0x08 set base page, 0x04 busy blink control, and
	 * 0x01, which is set when verify DM is off. On this path supportsSetBasepage is always true
	 * and isDMPL always false.
	 */
	public PIDataImage(IRBytesProvider provider){
		byte[] bytes = provider.getIRData(null);
		// Masking keeps the 16-bit size unsigned, so bytes FF FF give 65535 rather than -1.
		int size = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 1, 3), true) & 0xFFFF;
		this.compType = CompressionType.create(bytes[4]);
		this.page = bytes[5];
		this.width = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 6, 8), true);
		this.height = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 8, 10), true);
		this.xPos = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 10, 12), true);
		this.yPos = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 12, 14), true);
		this.keyCode = Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 14, 16), true);
		this.updateDisplay = (bytes[16] & 0x80) == 0x80;
		this.setBasePage = (bytes[16] & 0x08) == 0x08;
		this.enableLedControl = (bytes[16] & 0x40) == 0x40;
		this.enableLed = (bytes[16] & 0x20) == 0x20;
		this.strongLed = (bytes[16] & 0x10) == 0x10;
		this.useVerifyDM = (bytes[16] & 0x01) != 0x01;
		// Bytes 17 and 18 are also read as the used-register field, so the size nibble and the
		// busy blink bit feed into it as well.
		this.usedRegisters = Utils.getUsedRegisters(Utils.convertByteArrayToShort(Arrays.copyOfRange(bytes, 17, 19), true));
		this.supportsSetBasepage = true;
		this.isDMPL = false;
		this.enableBusyBlinkControl = (bytes[16] & 0x04) == 0x04;
		this.enableBusyBlink = (bytes[17] & 0x08) == 0x08;
		// Bit 0x04 doubles as the size-extension marker: the high nibble of byte 17 becomes bits
		// 16 to 19 of the size. For example, byte 17 = 0x10 adds 0x10 << 12 = 65536.
		if((bytes[16] & 0x04) == 0x04){
			int sizeUpperBits = bytes[17] & 0xF0;
			size += (sizeUpperBits << 12);
		}
		this.dataSize = size;
	}
	
	/**
	 * creates a packet info block for image content to DMSpecializations
	 * @param dataSize size of the transfer
	 * @param compType compression type
	 * @param page page to download data to
	 * @param width number of bytes per line column
	 * @param height number of lines
	 * @param xPos x position of the image
	 * @param yPos y position of the image
	 * @param keyCode code sent back by the electronic shelf label
	 * @param updateDisplay flag for if the display should be updated
	 * @param setBasePage flag for setting the unused flash memory pages to its value at production
	 * @param usedRegisters flag per driver register whether its corresponding values in the following fields should be used
	 * @param supportsSetBasepage flag for resetting the unused pages to its value at production
	 * @param enableLedControl flag for enabling the fields enableLed and strongLed
	 * @param enableLed flag for turning on the LEDs if preamble is received
	 * @param strongLed flag for continuously showing LEDs
	 * @param useVerifyDM flag for using verify DM
	 * @param isDMPL flag for DM/PL lock bit. when true, setBasePage, enableLedControl, enableLed, strongLed 
	 * 	and useVerifyDM are ignored
	 * @param enableBusyBlinkControl flag for enabling control over blinking busy lines
	 * @param enableBusyBlink enable blinking busy lines.
	 */
	public PIDataImage(int dataSize, CompressionType compType, byte page, short width, short height, short xPos,
			short yPos, short keyCode, boolean updateDisplay, boolean setBasePage, Set<Byte> usedRegisters, 
			boolean supportsSetBasepage, boolean enableLedControl, boolean enableLed, boolean strongLed, boolean useVerifyDM, 
			boolean isDMPL, boolean enableBusyBlinkControl, boolean enableBusyBlink){
		super();
		this.dataSize = dataSize;
		this.compType = compType;
		this.page = page;
		this.width = width;
		this.height = height;
		this.xPos = xPos;
		this.yPos = yPos;
		this.keyCode = keyCode;
		this.updateDisplay = updateDisplay;
		this.setBasePage = setBasePage;
		// A null register set becomes an empty set, so equals and hashCode can call methods on it.
		this.usedRegisters = usedRegisters == null ? new HashSet<Byte>() : usedRegisters;
		this.supportsSetBasepage = supportsSetBasepage;
		this.enableLedControl = enableLedControl;
		this.enableLed = enableLed;
		this.strongLed = strongLed;
		this.useVerifyDM = useVerifyDM;
		this.isDMPL = isDMPL;
		this.enableBusyBlinkControl = enableBusyBlinkControl;
		this.enableBusyBlink = enableBusyBlink;
		Utils.getEnableByte(usedRegisters);
	}
	
	/**
	 * Flags are only ORed into bytes 16 and 17, never cleared. The caller's byte 16 must start at
	 * zero for the flag bits to match the fields.
	 */
	@Override
	public byte[] fill(byte[] irData) {
		// The cast keeps the low 16 bits. Bits 16 to 19 go into byte 17 further down.
		byte[] bytes = Utils.convertShortToByteArray((short)this.dataSize, true);
		irData[1] = bytes[0];
		irData[2] = bytes[1];
		irData[4] = this.compType.getId();
		irData[5] = this.page;
		bytes = Utils.convertShortToByteArray(this.width, true);
		irData[6] = bytes[0];
		irData[7] = bytes[1];
		bytes = Utils.convertShortToByteArray(this.height, true);
		irData[8] = bytes[0];
		irData[9] = bytes[1];
		bytes = Utils.convertShortToByteArray(this.xPos, true);
		irData[10] = bytes[0];
		irData[11] = bytes[1];
		bytes = Utils.convertShortToByteArray(this.yPos, true);
		irData[12] = bytes[0];
		irData[13] = bytes[1];
		bytes = Utils.convertShortToByteArray(this.keyCode, true);
		irData[14] = bytes[0];
		irData[15] = bytes[1];
		

		// The update bit is written even when the DM/PL lock is set.
		if(this.updateDisplay){
			irData[16] |= 0x80; 
		}
		
		// With the DM/PL lock set, only the update bit and bytes 1 to 15 are written. Bytes 17 and
		// 18 and the upper size bits are left as passed in.
		if(!this.isDMPL){

			if(this.setBasePage){
				irData[16] |= 0x08;
			}
			
			if(this.enableLedControl){
				irData[16] |= 0x40;
			}
			
			if(this.enableLed){
				irData[16] |= 0x20;
			}
			
			if(this.strongLed){
				irData[16] |= 0x10;
			}
			
			if(!this.useVerifyDM){
				irData[16] |= 0x01;
			}
			
			// Bytes 17 and 18 are assigned, not ORed. This must run before the size nibble and
			// busy blink bit are ORed in below, or they would be overwritten.
			if(this.supportsSetBasepage){
				bytes = Utils.getEnableByte(this.usedRegisters);
				irData[17] = bytes[0];
				irData[18] = bytes[1];
			}
			
			if(this.enableBusyBlinkControl){
				irData[16] |= 0x04;
			}
			
			// Worked example: 70000 is 0x11170. Bytes 1 and 2 carry 0x1170 (4464), the upper bits
			// are 1, and byte 17 gets 0x10. Reading back gives 4464 + 65536 = 70000. Setting 0x04
			// here also makes the reader report busy blink control.
			if(this.dataSize > 65535){
				irData[16] |= 0x04;
				byte sizeUpperBits = (byte) (dataSize >> 16);
				irData[17] |= (sizeUpperBits << 4);
			}
						
			if(this.enableBusyBlink){
				irData[17] |= 0x08;
			}
			
		}
		
		return irData;
	}

	/**
	 * isDMPL is not compared here, and hashCode leaves it out too, so the two stay consistent.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PIDataImage)) {
			return false;
		}

		PIDataImage that = (PIDataImage) o;

		if (dataSize != that.dataSize) {
			return false;
		}
		if (this.enableLed != that.enableLed) {
			return false;
		}
		if (this.enableLedControl != that.enableLedControl) {
			return false;
		}
		if (height != that.height) {
			return false;
		}
		if (keyCode != that.keyCode) {
			return false;
		}
		if (page != that.page) {
			return false;
		}
		if (setBasePage != that.setBasePage) {
			return false;
		}
		if (this.strongLed != that.strongLed) {
			return false;
		}
		if (supportsSetBasepage != that.supportsSetBasepage) {
			return false;
		}
		if (updateDisplay != that.updateDisplay) {
			return false;
		}
		if (this.useVerifyDM != that.useVerifyDM) {
			return false;
		}
		if (width != that.width) {
			return false;
		}
		if (xPos != that.xPos) {
			return false;
		}
		if (yPos != that.yPos) {
			return false;
		}
		if (compType != that.compType) {
			return false;
		}
		if (!usedRegisters.equals(that.usedRegisters)) {
			return false;
		}
		if(this.enableBusyBlinkControl != that.enableBusyBlinkControl){
			return false;
		}
		if(this.enableBusyBlink != that.enableBusyBlink){
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		int result = dataSize;
		result = 31 * result + compType.hashCode();
		result = 31 * result + page;
		result = 31 * result + width;
		result = 31 * result + height;
		result = 31 * result + xPos;
		result = 31 * result + yPos;
		result = 31 * result + keyCode;
		result = 31 * result + (updateDisplay ? 1 : 0);
		result = 31 * result + (setBasePage ? 1 : 0);
		result = 31 * result + usedRegisters.hashCode();
		result = 31 * result + (supportsSetBasepage ? 1 : 0);
		result = 31 * result + (enableLedControl ? 1 : 0);
		result = 31 * result + (enableLed ? 1 : 0);
		result = 31 * result + (strongLed ? 1 : 0);
		result = 31 * result + (useVerifyDM ? 1 : 0);
		result = 31 * result + (enableBusyBlinkControl ? 1 : 0);
		result = 31 * result + (enableBusyBlink ? 1 : 0);
		return result;
	}

	@Override
	public String toString() {
		return "PIDataImage{" +
				"dataSize=" + dataSize +
				", compType=" + compType +
				", page=" + page +
				", width=" + width +
				", height=" + height +
				", xPos=" + xPos +
				", yPos=" + yPos +
				", keyCode=" + keyCode +
				", updateDisplay=" + updateDisplay +
				", setBasePage=" + setBasePage +
				", usedRegisters=" + usedRegisters +
				", supportsSetBasepage=" + supportsSetBasepage +
				'}';
	}

	@Override
	public DMIRSourceLDDataPI.PIType getPIType() {
		return DMIRSourceLDDataPI.PIType.IMAGE;
	}

	public int getDataSize() {
		return dataSize;
	}

	public CompressionType getCompType() {
		return compType;
	}

	public byte getPage() {
		return page;
	}

	public short getWidth() {
		return width;
	}

	public short getHeight() {
		return height;
	}

	public short getxPos() {
		return xPos;
	}

	public short getyPos() {
		return yPos;
	}

	public short getKeyCode() {
		return keyCode;
	}

	public boolean isUpdate() {
		return updateDisplay;
	}

	public boolean isSetBasePage() {
		return setBasePage;
	}

	public Set<Byte> getUsedRegisters() {
		return usedRegisters;
	}

	public boolean isSupportsSetBasepage() {
		return supportsSetBasepage;
	}
	
}
