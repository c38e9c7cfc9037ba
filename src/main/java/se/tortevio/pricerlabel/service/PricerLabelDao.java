package se.tortevio.pricerlabel.service;

import java.sql.Connection;
import java.util.Map;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.jpa.entity.PricerLabelEntity;

/**
 * DAO for access of pricer label data
 * 
 */
public interface PricerLabelDao {

	/**
	 *
	 * @param barcode Barcode of ESL
	 * @return PricerLabel with data from db
	 */
	PricerLabelEntity findByBarcode(ValidESLBarcode barcode);

	/**
	 * Reads the label and its property history using the given connection
	 *
	 * @param con Connection, must not be null
	 * @param barcode Barcode of ESL
	 * @return PricerLabelEntity with data from db or PricerLabelEntity with only the barcode set on failure to read from db
	 */
	PricerLabelEntity findByBarcodeLegacy(Connection con, ValidESLBarcode barcode);

	/**
	 * Save label's assigned home subcells to db
	 * @param entity Label to save
	 * @return Updated label
	 */
	PricerLabelEntity saveHomeSubcell(PricerLabelEntity entity);

	/**
	 * Sets the access code of a label as released
	 * @param barcode Barcode
	 */
	void setAccessCodeReleased(ValidESLBarcode barcode);

	/**
	 * Updates keyCodeStatus the label in database
	 * @param con Connection (created or reused)
	 * @param barcode Barcode
	 * @param keyCodeStatus New key code status
	 */
	void saveKeyCodeStatusLegacy(Connection con, ValidESLBarcode barcode, byte keyCodeStatus);
	/**
	 * Same update as the barcode overload, taking barcode and key code status from the entity. A
	 * null connection is accepted, and the executor is then closed afterwards. SQL errors are
	 * logged, not thrown.
	 */
	void saveKeyCodeStatusLegacy(Connection con, PricerLabelEntity entity);

	/**
	 * Updates keyCodeStatus of the label in database
	 * @param entity Label to save
	 * @return Updated label
	 */
	PricerLabelEntity saveKeyCodeStatus(PricerLabelEntity entity);

	/**
	 * Sets the label as having preload info
	 * @param entity Label to save
	 * @return Updated label
	 */
	PricerLabelEntity savePreloaded(PricerLabelEntity entity);

	/**
	 * Returns if any label is preloaded
	 * @return true if any label is preloaded
	 */
	public boolean isAnyEslPreloaded();

	/**
	 * Updates battery state of the label in database
	 * @param entity Label to save
	 * @return Updated label
	 */
	PricerLabelEntity saveEslBatteryState(PricerLabelEntity entity);

	/**
	 * Updates low battery date of the label in database
     *
	 * @param entity Label to save
	 * @return Updated label
	 */
	PricerLabelEntity saveEslLowBatteryDate(PricerLabelEntity entity);

	/**
	 * Saves last overlay data
	 * @param entity Label to save
	 * @return Updated label
	 */
	PricerLabelEntity saveLastOverlayData(PricerLabelEntity entity);

	/**
	 * Saves access code
	 * @param entity Label to save
	 * @return Updated label
	 */
	PricerLabelEntity saveAccessCode(PricerLabelEntity entity);

	/**
	 * Updates subcells of the label in database
	 * @param entity Label to save
	 */
	void saveSubcells(PricerLabelEntity entity);

	/**
	 * Updates status history of the label in database
	 * @param con Connection (created or reused)
	 * @param entity Label to save
	 * @param isPriceUpdate Was it a price update?
	 */
	void saveEslStatusHistoryLegacy(Connection con, PricerLabelEntity entity, boolean isPriceUpdate);

	/**
	 * Updates state of the label in database for later state queries
	 * @param con Connection, must not be null
	 * @param entity Label
	 */
	void saveEslStateLegacy(Connection con, PricerLabelEntity entity);

	/**
     * Updates esl properties for the given barcode
     *
     * @param barcode Barcode
     * @param eslProperties Properties to update
     */
    void updateEslProperties(ValidESLBarcode barcode, Map<String, String> eslProperties);

	/**
	 * Sets state of the label in database to failed for later state queries
	 * @param con Connection, must not be null
	 * @param barcode Barcode
	 */
	void failEsl(Connection con, ValidESLBarcode barcode);

	/**
	 * Removes the dirty flag of the label in database
	 * @param con Connection, must not be null
	 * @param barcode Barcode
	 */
	void removeDirtyFlag(Connection con, ValidESLBarcode barcode);

}
