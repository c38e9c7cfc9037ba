package se.tortevio.infrastructure.basestation;

import java.util.List;

import se.tortevio.jpa.entity.infra.Basestation;
import se.tortevio.jpa.entity.infra.Transceiver;
import se.tortevio.plframetransmission.scheduling.TransmissionInfo;

/**
 * Interface designed to assist in the control and configuration of basestation
 * communication.
 *
 */
public interface TransmissionEngine {

	/**
	 * States whether the interface implementation is connected to a basestation
	 * 
	 * @return <code>true</code> if connected, <code>false</code> otherwise
	 */
	public boolean isConnected();

	/**
	 * Gets the basestation connected to the implementing entity
	 * 
	 * @return Basestation instance
	 */
	public Basestation getBasestation();

	/**
	 * Boots the basestation
	 */
	public void boot();

	/**
	 * Reboots the basestation
	 */
	public void reboot();

	/**
	 * Prepares the basestation, and optionally the transceivers, for
	 * transmission of a PL-Frame
	 * 
	 * @param transInfo Transmission info specifying which PL-Frame to transmit,
	 *                  over which transceivers, and at what plane
	 * @return <code>true</code> if the engine accepts the frame and is successful
	 *         in preparing a transmission, otherwise <code>false</code>
	 */
	public boolean prepareTransmission(TransmissionInfo transInfo);

	/**
	 * Orders the basestation to stop it's current operations including base station
	 * transmission.
	 */
	public void stopTransmission(TransmissionInfo transInfo);

	/**
	 * States whether the basestation connected to the engine is transmitting a
	 * PL-Frame
	 * 
	 * @return <code>true</code> if the connected basestation is currently
	 *         transmitting a PL-Frame, <code>false</code> otherwise
	 */
	public boolean isTransmitting();
	
	/**
	 * Destroys this Transmission Engine
	 */
	public void destroy();

	/**
	 * Gets all the Transceiver Setups for current Transmission Engine
	 * 
	 * @return List of Transceiver
	 */
	public List<Transceiver> getTransceivers();

	/**
	 * Reconnects Base station
	 * 
	 * @throws BsConnectionException 
	 */
	public void reconnect() throws BsConnectionException;
}
