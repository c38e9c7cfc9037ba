package se.tortevio.infrastructure;

import java.util.Collection;
import java.util.List;

import se.tortevio.basesupport.misc.InitializationException;
import se.tortevio.basesupport.pojo.infrastructure.BasestationAddress;
import se.tortevio.basesupport.pojo.infrastructure.BasestationInfo;
import se.tortevio.basesupport.pojo.infrastructure.BasestationName;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverInfo;
import se.tortevio.basesupport.pojo.infrastructure.TransceiverLocation;

/**
 * Interface of the InfrastructureServiceImpl.
 */
public interface InfrastructureService {

	/**
	 * Get the available basestation types.
	 *
	 * @return collection of basestation types
	 */
	public Collection<BasestationTypeEnt> getBasestationTypes();

	/**
	 * Get the infos of the basestation from the database.
	 */
	public List<BasestationInfo> getAllBasestationInfos();

	/**
	 * List of transceivers from database
	 */
	public List<TransceiverInfo> getTransceivers(BasestationName basestationName);

	/**
	 * Remove basestation from database using BasestationName
	 */
	public void removeBasestation(String basestationNameStr);

	/**
	 * Get the number of error basestations
	 *
	 * @return number of error basestations
	 */
	public int getErrorBSCount();

	/**
	 * Edit the address for a basestation
	 *
	 * @param basestationName the name of the basestation
	 * @param basestationAddress the new address of the basestation
	 * @throws InitializationException
	 */
	public void editBaseStationAddress(BasestationName basestationName, BasestationAddress basestationAddress) throws InitializationException;

	/**
	 * Edit the alias for a basestation
	 * @param basestationName the name of the basestation to edit
	 * @param alias the new alias of the basestation
	 * @throws InitializationException
	 */
	public void editBaseStationAlias(BasestationName basestationName, String alias) throws InitializationException;

	/**
	 * Add a base station to the runtime environment
	 * @param basestationName the name of the base station to add
	 * @param basestationAddress the address of the base station to add
	 * @param connectionType the connection type of the basestation to add
	 * @throws InitializationException
	 */
	public void addBasestation(String basestationName, String basestationAddress, String connectionType) throws InitializationException;

	/**
	 * Check if the base station with the provided address already exists.
	 *
	 * @param bsAddress The address to check
	 * @return true if le base station already exists, false otherwise
	 */
	public boolean basestationExists(BasestationAddress bsAddress);

	/**
	 * Check if the base station with the provided name already exists.
	 *
	 * @param basestationName The name to check
	 * @return true if le base station already exists, false otherwise
	 */
	public boolean basestationExists(BasestationName basestationName);

	/**
	 * Getter of the current transmitting sub cell.
	 * @return the current transmitting sub cell
	 */
	public String getCurrentTransmittingSubcell();

	/**
	 * Update the location of a transceiver. Both altitude and azimuth can be updated
	 * @param basestationName the name of the basestation that should be updated
	 * @param trxLoc the new location
	 */
	public void updateTrxLocation(String basestationName, TransceiverLocation trxLoc);
}
