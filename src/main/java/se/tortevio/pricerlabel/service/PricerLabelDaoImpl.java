/*
 * Reads and writes pricer label rows in two ways. Repository methods run inside Spring
 * transactions and each updates one column, found by barcode. Legacy methods send SQL through
 * QueryExecutor over a JDBC Connection that the caller supplies and owns, outside any transaction
 * annotation. Every legacy method catches SQLException, logs it and returns, so callers never see
 * a failed write. The save methods return the same entity they were given.
 */
package se.tortevio.pricerlabel.service;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.commons.util.LogUtil;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.esl.item.itemproperty.ItemPropertyServiceInternal;
import se.tortevio.jpa.converter.BooleanConverter;
import se.tortevio.jpa.converter.ESLBatteryStateConverter;
import se.tortevio.jpa.entity.PricerLabelEntity;
import se.tortevio.jpa.entity.PricerLabelProperty;
import se.tortevio.jpa.repositories.PricerLabelRepository;

@Service("PricerLabelDao")
public class PricerLabelDaoImpl implements PricerLabelDao {

	private static final Logger log = LogManager.getLogger(PricerLabelDaoImpl.class);

	/**
	 * Used by every non-legacy method.
	 */
	@Autowired
	private PricerLabelRepository repo;

    /**
     * Handed to the label entity when its current ESL properties are updated.
     */
    @Autowired
    private ItemPropertyServiceInternal itemPropertyService;

	@Override
	@Transactional(readOnly = true)
	public PricerLabelEntity findByBarcode(ValidESLBarcode barcode) {
		// Looks the label up by its barcode string as the key; Spring Data's findOne returns null
		// when no row matches.
		return repo.findOne(barcode.getBarcode());
	}

	/**
	 * Builds the entity from the label row joined with its property rows, reading label columns
	 * from the first row and a property from every row.
	 */
	@Override
	public PricerLabelEntity findByBarcodeLegacy(Connection con, ValidESLBarcode barcode) {
		if(con == null) {
			log.error("L67409 : {} Internal error, should only be used with a connection", barcode);
			throw new IllegalArgumentException("Internal error, should only be used with a connection");
		}
		// Created before the query so that a barcode-only entity can still be returned if the read
		// fails.
		PricerLabelEntity entity = new PricerLabelEntity();

		entity.setBarcode(barcode);

		QueryExecutor qe = null;

		try {
			qe = new QueryExecutor(con);
			// The left join gives one row per property. A label with no properties still gives one
			// row with null property columns, and an unknown PLId gives no rows.
			ResultSet rs = qe.executeQuery("SELECT pl.*, plprop.*, plprop.value FROM pricerlabel pl LEFT JOIN pricerlabel_properties plprop ON plprop.barcode=pl.plbarcode WHERE pl.PLID = " + barcode.getPLId() + "");

			// Label columns repeat in every joined row, so only the first row is read; with no
			// rows the entity keeps only its barcode.
			if(rs.next()) {
				entity.setHomeSubcellRaw(rs.getString("PLHOMESUBCELLID"));
				entity.setKeycodeStatus(rs.getByte("KEYCODESTATUS"));

				BooleanConverter bolConv = new BooleanConverter();
				entity.setPreloaded(bolConv.convertToEntityAttribute(rs.getString("PRELOADED")));

				ESLBatteryStateConverter batConv = new ESLBatteryStateConverter();
				entity.setBatteryState(batConv.convertToEntityAttribute(rs.getInt("PLBATTERYSTATUS")));

				// A null timestamp stays null instead of being wrapped in a Date.
				if(rs.getTimestamp("PLLOWBATTERYDATE") != null) {
					entity.setLowBatteryDate(new Date(rs.getTimestamp("PLLOWBATTERYDATE").getTime()));
				} else {
					entity.setLowBatteryDate(null);
				}

				entity.setLastOverlayData(rs.getString("PLLASTOVLDATA"));
				entity.setAccessCode(rs.getInt("ACCESS_CODE"));
				entity.setPlState(ESLState.getState(rs.getInt("PLSTATE")));
				entity.setSubcells(rs.getString("SUBCELLS"));
			}

			// Rewinds the cursor so the first row, already read for label columns, is also read as
			// a property.
			rs.beforeFirst();

			Set<PricerLabelProperty> properties = new HashSet<>();
			while (rs.next()) {
				String propertyName = rs.getString("plprop.PROPERTY_NAME");

				// the label has no properties (left join without match)
				if (propertyName == null) {
					// Only a label without properties yields a null property name, and then it is
					// the only row, so the loop can stop.
					break;
				}

				properties.add(new PricerLabelProperty(
						rs.getString("plprop.ID"),
						barcode.getBarcode(),
						propertyName,
						rs.getString("plprop.VALUE"),
						rs.getTimestamp("plprop.DATE_MODIFIED"),
						rs.getBoolean("plprop.CURRENT")));
			}
			// Set even when empty, so callers get an empty set rather than null.
			entity.setEslPropertyHistory(properties);

			return entity;
		} catch (SQLException ex) {

			log.error("L67404 : {} Unable to read properties from db, using empty properties as fallback, message: {}", barcode, ex.getMessage());
			// Returns whatever label fields were read before the failure, with no property history
			// set.
			return entity;
		} finally {

			// qe is still null only when creating the QueryExecutor failed.
			if (qe != null) {
				qe.closeResultSetAndStatement();
			}
		}
	}

	@Override
	@Transactional
	public PricerLabelEntity saveHomeSubcell(PricerLabelEntity entity) {
		// Updates the column directly by barcode and does not merge the entity.
		repo.saveHomeSubcell(entity.getHomeSubcellId(), entity.getBarcode().getBarcode());

		return entity;
	}

	@Override
	@Transactional
	public void setAccessCodeReleased(ValidESLBarcode barcode) {
		repo.setAccessCodeReleased(barcode.getBarcode());
	}

	@Override
	public void saveKeyCodeStatusLegacy(Connection con, ValidESLBarcode barcode, byte keyCodeStatus) {
		// The byte is written as a decimal number; a status of 5 gives "keycodestatus= 5".
		String sql = "UPDATE PRICERLABEL SET keycodestatus= " + keyCodeStatus + " where plbarcode='" + barcode.getBarcode() + "'";
		QueryExecutor qe = new QueryExecutor(con);
		try {
			qe.executeUpdate(sql);
		} catch (SQLException e) {
			log.error("E42822 : Exception in updateKeyCodeStatus " + e.getMessage(), e);
		} finally {
			if (con == null) {
				qe.close();
			}
		}
	}

	@Override
	public void saveKeyCodeStatusLegacy(Connection con, PricerLabelEntity entity) {
		// Delegates with the entity's barcode and current key code status.
		saveKeyCodeStatusLegacy(con, entity.getBarcode(), entity.getKeycodeStatus());
	}

	@Override
	@Transactional
	public PricerLabelEntity saveKeyCodeStatus(PricerLabelEntity entity) {
		repo.saveKeyCodeStatus(entity.getKeycodeStatus(), entity.getBarcode().getBarcode());

		return entity;
	}

	@Override
	@Transactional
	public PricerLabelEntity savePreloaded(PricerLabelEntity entity) {
		repo.savePreloaded(entity.getPreloaded(), entity.getBarcode().getBarcode());

		return entity;
	}

	@Override
	public  boolean isAnyEslPreloaded(){
		// True as soon as the count of preloaded labels is at least one.
		return repo.countByPreloaded(true) > 0;
	}

	@Override
	@Transactional
	public PricerLabelEntity saveEslBatteryState(PricerLabelEntity entity) {
		repo.saveEslBatteryState(entity.getBatteryState(), entity.getBarcode().getBarcode());

		return entity;
	}

	@Override
	@Transactional
	public PricerLabelEntity saveEslLowBatteryDate(PricerLabelEntity entity) {
		repo.saveEslLowBatteryDate(entity.getLowBatteryDate(), entity.getBarcode().getBarcode());

		return entity;
	}

	@Override
	@Transactional
	public PricerLabelEntity saveLastOverlayData(PricerLabelEntity entity) {
		repo.saveLastOverlayData(entity.getLastOverlayData(), entity.getBarcode().getBarcode());

		return entity;
	}

	@Override
	@Transactional
	public PricerLabelEntity saveAccessCode(PricerLabelEntity entity) {
		repo.saveAccessCode(entity.getAccessCode(), entity.getBarcode().getBarcode());

		return entity;
	}

	@Override
	@Transactional
	public void saveSubcells(PricerLabelEntity entity) {
		repo.saveSubcells(entity.getSubcells(),  entity.getBarcode().getBarcode());
	}

	@Override
	public void saveEslStatusHistoryLegacy(Connection con, PricerLabelEntity entity, boolean isPriceUpdate) {
		// Computed once so that every statement in this call uses the same day.
		String today = getDateForESLHistory();

		QueryExecutor qe = new QueryExecutor(con);
		try {
			if(isPriceUpdate) {
				// A price update writes today's row for the label, and when the insert hits a
				// duplicate key it overwrites that row's STATE instead.
				qe.executeUpdate("INSERT INTO ESL_STATUS_HISTORY (PLBARCODE, DATE, STATE) VALUES ( '" + entity.getBarcode().getBarcode() + "','"+ today +"', " + entity.getPlState().getId() + ") ON DUPLICATE KEY UPDATE STATE=" + entity.getPlState().getId());
			} else {
				// An OK state rewrites every history row of the label to OK. Any other state
				// changes only today's row, and changes nothing when no row exists for today.
				if(entity.getPlState() == ESLState.OK) {
					// state is OK so set all previous states to OK
					String updateHistory = "UPDATE ESL_STATUS_HISTORY SET STATE=" + entity.getPlState().getId() + " WHERE PLBARCODE='" + entity.getBarcode().getBarcode() + "'";
					qe.executeUpdate(updateHistory);
				} else {
					// update status for current day
					qe.executeUpdate("UPDATE ESL_STATUS_HISTORY SET STATE=" + entity.getPlState().getId() + " WHERE PLBARCODE='" + entity.getBarcode().getBarcode() + "' AND DATE='" + today + "'");
				}
			}
		} catch (SQLException e) {
			log.error("L67407 : {} Database error, unable to update state", entity.getBarcode());
		}
	}

	@Override
	public void saveEslStateLegacy(Connection con, PricerLabelEntity entity) {

		// The state id is read from the entity, so a null entity is rejected before any SQL is
		// built.
		if (entity == null) {
			log.error("E44051 : Internal error, trying to write state, but state == null, Stacktrace:\n" + LogUtil.getCurrentStackTrace());
			throw new IllegalArgumentException("Internal error, trying to write state, but state == null");
		}

		if (con == null) {
			log.error("E67406 : Internal error, trying to write state, but con not set, Stacktrace:\n" + LogUtil.getCurrentStackTrace());
			throw new IllegalArgumentException("Internal error, trying to write state, but con not set");
		}

		try {
			QueryExecutor qe = new QueryExecutor(con);
			// Copies the entity's current state id into PLSTATE so that later state queries see
			// it.
			qe.executeUpdate("UPDATE PRICERLABEL SET PLSTATE=" + entity.getPlState().getId() + " WHERE PLBARCODE=\"" + entity.getBarcode().getBarcode() + "\";");
		} catch (SQLException e) {
			log.error("L67408 : {} Database error, unable to update esl history", entity.getBarcode());
		}
	}

	@Override
	public void failEsl(Connection con, ValidESLBarcode barcode) {
		if (con == null) {
			log.error("L45145 : Internal error, tried to update ESL state to FAILED, but db connection is null");
			throw new IllegalArgumentException("Internal error, tried to update ESL state to FAILED, but db connection is null");
		}

		try {
			QueryExecutor qe = new QueryExecutor(con);
			// Writes the FAILED state id without reading the label first.
			qe.executeUpdate("UPDATE PRICERLABEL SET PLSTATE=" + ESLState.FAILED.getId() + " WHERE PLBARCODE=\"" + barcode.getBarcode() + "\";");
		} catch (SQLException e) {
			log.error("L45146 :  {} Database error, unable to update ESL state to FAILED", barcode.getBarcode());
		}

	}

	@Override
	@Transactional
	public void updateEslProperties(ValidESLBarcode barcode, Map<String, String> eslProperties) {
		// Loaded inside the transaction, so the entity is managed and the changes made by
		// updateCurrentEslProperties are written at commit without a save call; the label must
		// exist.
		PricerLabelEntity label = repo.findOne(barcode.getBarcode());

        label.updateCurrentEslProperties(eslProperties, itemPropertyService);
	}

	private String getDateForESLHistory() {
		// Creates a new formatter on each call because SimpleDateFormat is not thread-safe; the
		// date follows the JVM default time zone.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	@Override
	public void removeDirtyFlag(Connection con, ValidESLBarcode barcode) {
		if (con == null) {
			log.error("L45453 : {} Internal error, tried to remove dirty flag from ESL, but db connection is null", barcode);
			throw new IllegalArgumentException("Internal error, tried to remove dirty flag from ESL, but db connection is null");
		}

		// Try-with-resources closes only the statement, not the caller's connection. The delete
		// removes every dirty-flag row for the barcode, and finding no rows is not an error.
		try (PreparedStatement statement = con.prepareStatement("DELETE FROM ESL_DIRTY_FLAG WHERE PLBARCODE=?")) {
			statement.setString(1, barcode.getBarcode());

			statement.executeUpdate();
		} catch (SQLException e) {
			log.error("L45455 : {} Database error, unable to update remove dirty flag", barcode.getBarcode());
		}
	}

}
