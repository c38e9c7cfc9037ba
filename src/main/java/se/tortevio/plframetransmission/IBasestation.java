/*
 * Declares what this package needs from a base station: its address and name, plus a general
 * transmission engine and an IR one.
 */
package se.tortevio.plframetransmission;

import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.infrastructure.basestation.TransmissionEngine;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;

public interface IBasestation {

	BasestationAddress getBasestationAddress();

	BasestationName getName();

	TransmissionEngine getTransmissionEngine();

	IRTransmissionEngine getIRTransmissionEngine();

}
