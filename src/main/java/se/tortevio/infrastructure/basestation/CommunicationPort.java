package se.tortevio.infrastructure.basestation;

import se.tortevio.infrastructure.basestation.ir.commands.InfrastructureFailure;

/**
 * Communication port towards a basestation.
 *
 */
public interface CommunicationPort {
	/**
	 * A failed send is reported as InfrastructureFailure.
	 */
	public abstract void write(byte[] sendMessage) throws InfrastructureFailure;

	public abstract boolean isConnected();

	/**
	 * connect and reconnect signal failure by BsConnectionException rather than by a return value.
	 */
	public abstract void connect() throws BsConnectionException;

	public abstract void close();

	public abstract void reconnect() throws BsConnectionException;

	/**
	 * @return true if adjustable
	 */
	public abstract boolean isBaudrateAdjustable();

	/**
	 * Get baudrate
	 * 
	 * @return baudrate
	 */
	public abstract int getBaudrate();

	/**
	 * Set baudrate
	 * 
	 * @param bute_per_sec baudrate
	 */
	public abstract void setBaudrate(int bute_per_sec);

	public void setMoxa(boolean val);

	public abstract String getAddress();
}
