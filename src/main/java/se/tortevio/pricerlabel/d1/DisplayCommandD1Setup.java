/*
 * Prepares and checks the per-request data that the D1 commands depend on. init attaches a new
 * checksum map and a view-transmission-handling object to the request, then loads that checksum
 * map with the registers stored for the request's barcode. verifyCommandSetup throws
 * ESLFailStateException when either object is absent, checking the checksum map first.
 */
package se.tortevio.pricerlabel.d1;

import java.util.List;

import se.tortevio.pricerlabel.PLRegister;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.cmd.CommandSetupImpl;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.PLRequestTypeDataD1ChecksumMap;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;

public class DisplayCommandD1Setup extends CommandSetupImpl{

	@Override
	public void init(PLRequest plRequest) {
		PLRequestTypeDataD1ChecksumMap plRequestTypeDataD1ChecksumMap = new PLRequestTypeDataD1ChecksumMap();
	    addCommandData(plRequest, plRequestTypeDataD1ChecksumMap);
	    addCommandData(plRequest, new PLRequestTypeDataViewTransmissionHandling());    
		// One database read per init, returning every stored register for this barcode.
		List<PLRegister> storedRegisters = D1PLDBManager.getSingleton().getAllRegisters(plRequest.getBarcode());
		
        // The stored registers give the map its starting checksums before any frame is sent.
        plRequestTypeDataD1ChecksumMap.addInitialChecksum(storedRegisters);
	}

	@Override
	public void verifyCommandSetup(PLRequest plRequest) throws ESLFailStateException {
		if (!plRequest.commandDataExists(PLRequestTypeDataD1ChecksumMap.class)) {
            throw new ESLFailStateException("Internal error: Missing required command data of type PLRequestTypeDataD1ChecksumMap");
        }
		if (!plRequest.commandDataExists(PLRequestTypeDataViewTransmissionHandling.class)) {
            throw new ESLFailStateException("Internal error: Missing required command data of type PLRequestTypeDataViewTransmissionHandling");
        }
	}
}
