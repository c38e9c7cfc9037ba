package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.infrastructure.basestation.ir.ComBaudRate;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.jpa.entity.infra.Basestation;

/**
 * A super fast base station has {@link ComBaudRate#SLOW} as default baudrate
 * and needs to be changed to {@link ComBaudRate#FAST} in order to start
 */
public class BSMiniInitCommandChain extends BSCommandChain {
	private static final Logger log = LogManager.getLogger(BSMiniInitCommandChain.class);

	//WARNING: this value might change and then you need to update the value with this for the bootloader to start up
	private final int BS_BOOT_DELAY_MS = 40000;
	private final String MINI_BS_IMAGE_NAME = R3ServerFileUtil.R3Folder.HEXFILES.getAbsolutePath() + File.separator + "TRXD3_S.HEX";

	public BSMiniInitCommandChain(Basestation basestation) {
		super(basestation, new CommandChainListener() {
			// if bs boot is done, check the TRXs
			public void chainDone() {
				// The port returns to FAST before the scan chain is queued, so the scan runs at
				// the fast rate.
				basestation.getIRTransmissionEngine().getCommunicationPort().setBaudrate(ComBaudRate.FAST.getValue());
				basestation.getIRTransmissionEngine().addBSCommand(new BsBootScanCommandChain( basestation, true ));
			}
	    });

		List<BSCommand> commands = new ArrayList<>();
		
		log.info("I90110 : change baude rate to slow" );
		// Set at construction, before any frame of this chain is sent.
		basestation.getIRTransmissionEngine().getCommunicationPort().setBaudrate(ComBaudRate.SLOW.getValue());

		commands.add(new IRBsHwIdCmd(basestation));
		commands.add(new IRBsFillMemoryCmd(basestation));

		HexFileParser hexFileParser;
		// One parser supplies both the write frames and the boot start address, so the boot jumps
		// to the image just written.
		hexFileParser = new HexFileParser(MINI_BS_IMAGE_NAME);
		commands.add(new IRBsWriteMemFramesCmd(basestation, hexFileParser, new  BSWriteMemFrameCmd()));
		
        // boot the written image
		commands.add(new IRBsBootCmd( basestation, hexFileParser.getStartAddress(), BS_BOOT_DELAY_MS ));

		setCommands(commands);
	}

	public String getChainName() {
		return "BSMiniInitCommandChain";
	}
}
