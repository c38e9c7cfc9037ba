/*
 * Handles the LDDATA_PI command, where byte 3 names a packet-info type that sets the frame size
 * and picks which PIData class reads or writes the rest. Parsing picks the type from byte 3,
 * checks the frame against that type's size and hands the same provider to the matching PIData
 * constructor. Encoding builds a zeroed frame with the command in byte 0 and the type id in byte
 * 3, then lets piData.fill write its fields into it.
 */
package se.tortevio.framecodec.dmdata;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import se.tortevio.framecodec.DMIRCommand;
import se.tortevio.framecodec.IRBytesProvider;
import se.tortevio.framecodec.PaddedLengthProvider;
import se.tortevio.framecodec.dmdata.lddatapi.PIData;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataDataRead;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataFileTransfer;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataFirmware;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;

@Data
@EqualsAndHashCode(callSuper=true)
public class DMIRSourceLDDataPI extends DMIRBase {

	@Getter
	@RequiredArgsConstructor
	public enum PIType {
		/**
		 * Each constant pairs the byte-3 id with the unpadded frame size in bytes, which the
		 * encoder uses when padding is off.
		 */
		FILE_TRANSFER((byte)0xf1, (byte)19),
		IMAGE((byte)0x00, (byte)19),
		FIRMWARE((byte)0xff, (byte)7),
		DATA_READ((byte)0xf0, (byte)5);
		
		private final byte id;
		private final byte framesize;
		
		/**
		 * Maps a byte-3 id back to its type; any id not listed throws before any size check is
		 * made.
		 */
		public static PIType create(byte id) {
			switch(id){	
				case (byte)0xf1: return FILE_TRANSFER;
				case (byte)0x00: return IMAGE;
				case (byte)0xff: return FIRMWARE;
				case (byte)0xf0: return DATA_READ;
				default:
					throw new IllegalArgumentException("Unknown packet info type");
			}
		}
	}
	
	@Getter
	private final PIData piData;
	
	public DMIRSourceLDDataPI(IRBytesProvider data) {
		super(data, DMIRCommand.LDDATA_PI);
		byte[] irData = data.getIRData(null);
		PIType pit = PIType.create(irData[3]);
		// Adds the type's own frame size on top of the command minimum enforced by the superclass;
		// FILE_TRANSFER, for example, needs at least 19 bytes.
		if (irData.length < pit.getFramesize()) {
			throw new IllegalArgumentException(
					"Unable to parse command, ir data length smaller than command requirements. Expected <"
							+ pit.getFramesize() + ">, actual <" + irData.length + ">.");
		}

			switch (pit) {
				
				case FILE_TRANSFER: this.piData = new PIDataFileTransfer(data); break;
				case IMAGE: this.piData = new PIDataImage(data); break;
				case FIRMWARE: this.piData = new PIDataFirmware(data); break;
				case DATA_READ: this.piData = new PIDataDataRead(data); break;
				default:
					throw new IllegalArgumentException("Unknown packet info type");
			}
	}

	public DMIRSourceLDDataPI(PIData piData) {
		super(DMIRCommand.LDDATA_PI);
		this.piData = piData;
	}

	@Override
	public byte[] getIRData(Boolean paddedFrames, PaddedLengthProvider pl) {
		// The frame size comes from the type of piData, so an unpadded frame is exactly that
		// type's framesize long.
		final byte[] irData = getIRData(getCommand(), paddedFrames, this.piData.getPIType(), pl);
		return this.piData.fill(irData);
	}

	public static byte[] getIRData(DMIRCommand dmc, Boolean paddedFrames, PIType pit, PaddedLengthProvider pl) {
		paddedFrames = (paddedFrames != null) ? paddedFrames : false;
		
		/* The requested padded length must not be less than the command data size */
		if (paddedFrames && pl.getPaddedLength() < dmc.getMinSize()) {
			throw new IllegalArgumentException("Illegal argument combination, you have requested a padded frame, where the frame size is less than the command data size.");
		}
		
		// Example: DATA_READ without padding gives the five bytes {cmd, 0, 0, 0xf0, 0}, leaving
		// bytes 1, 2 and 4 for fill.
		byte[] irdata = new byte[(int) ((paddedFrames) ? pl.getPaddedLength() : pit.getFramesize())];
		irdata[0] = dmc.getDmCmd();
		irdata[3] = pit.getId();
		return irdata;
	}

	@Override
	public String toString() {
		return "DMIRSourceLDDataPI [piData=" + piData + "]";
	}

	
}
