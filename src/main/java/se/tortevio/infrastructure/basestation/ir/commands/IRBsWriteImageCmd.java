/*
 * Builds the single TD_IMAGE frame that describes one firmware image from a
 * FirmwareDistributionPackage. getFrame picks the kernel or RAM image by imgID and reads that
 * image's whole stream through a CCITT16 checksum. It then passes the image type byte, image id
 * byte, size and checksum to BasestationFrameSpecification. processResponseFrame does nothing with
 * the reply.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Checksum;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.infrastructure.basestationframecommunication.FirmwareDistributionPackage;
import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.util.CCITT16;

public class IRBsWriteImageCmd  extends BSCommand {
    		
	private static final Logger log = LogManager.getLogger(IRBsWriteImageCmd.class);
    // Image Types
	private enum ImageTypes{
		
		IMAGE_TYPE_KERNAL(0),
		IMAGE_TYPE_RAM(1);
		
		 private  int id ;

		 ImageTypes(int id){
			 
			 this.id =id;
		 }
		 
		/**
		 * The ids 0 and 1 fit in a byte, so the cast keeps them unchanged.
		 */
		public byte getValue(){
			
			return (byte)id;
		}
	}
	
	// Image ID	
	public enum ImageID { 

		// Kernel image
		ID_KERNAL(4),
		
		// Firmware (RAM) image
		ID_RAM(8);	
		
		 private int id ;		 
		 private ImageID(int id){

			this.id =id;
		}
		
		public byte getValue(){
		 	
		 	return (byte)id;
		}

	};
		 
	/**
	 * Read on each getFrame call, so the package must still be able to supply its image streams at
	 * that point.
	 */
	FirmwareDistributionPackage pack = null;
	private ImageID imgID=null;	
	
	public IRBsWriteImageCmd(Basestation bs, FirmwareDistributionPackage pack, ImageID imgID ) {

		super(bs, BasestationCommand.TD_IMAGE, null);
		this.imgID = imgID;
		this.pack = pack;
	}

	@Override
	protected void processResponseFrame(byte[] frame) throws BadResponseException {
	}
	
	@Override
	public IRFrame getFrame() {

		int len = 0;
		int checkSum =0;		
		ImageTypes imgType =null;
		Checksum chkSumer=null;
		InputStream inStream = null;
		chkSumer = new CCITT16();
		
		try {
			// Only ID_KERNAL selects the kernel image, and every other value takes the RAM branch.
			if (imgID == ImageID.ID_KERNAL) {

				imgType = ImageTypes.IMAGE_TYPE_KERNAL;
				// The size is narrowed from long to int, so only the low 32 bits reach the frame.
				len = (int) pack.getKernalMemoryImageSize();
				inStream = pack.getKernalMemoryImage();

			} // end if

			else {
				imgType = ImageTypes.IMAGE_TYPE_RAM;
				len = (int) pack.getRamMemoryImageSize();
				inStream = pack.getRamMemoryImage();

			} // end else

			// This reads the image stream to its end and closes it, so the checksum covers every
			// byte the stream delivers.
			UpdateCheckSum(inStream, chkSumer);

		} catch (IOException e) {

			// The frame is still built after an IOException, carrying the checksum of only the
			// bytes read before the failure.
			log.error("E14272 : problem in calculate checksum", e);
		}

		checkSum = (int) chkSumer.getValue();
		byte[] abyFrame = BasestationFrameSpecification.getTD_IMAGECommand(imgType.getValue(), imgID.getValue(), len,
				checkSum);
		currentFrame = new IRFrame(this, abyFrame);
		return currentFrame;
	} // end method

	/**
	 * Reads the stream in chunks of up to 32750 bytes and copies each chunk into an array of exact
	 * length before updating the checksum. For example, a 70000-byte image typically gives chunks
	 * of 32750, 32750 and 4500. It closes both the buffered wrapper and the original stream.
	 */
	private void UpdateCheckSum(InputStream in, Checksum chkSummer) throws IOException {
		byte[] buffer = new byte[32750];
		InputStream inLoc = new BufferedInputStream(in, 32750);

		int len = 0;

		// The loop ends when read returns -1 at end of stream, and a read of 0 bytes would also
		// end it.
		while ((len = inLoc.read(buffer)) > 0) {
			byte[] newBuff = new byte[len];
			System.arraycopy(buffer, 0, newBuff, 0, len);
			chkSummer.update(newBuff, 0, newBuff.length);
		}

		inLoc.close();
		in.close();
	}

	@Override
	public String getName() {
		return "IRBsWriteImageCmd";
	}
}
