package se.tortevio.infrastructure.basestation;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Repository;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypeEnt;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.jpa.TransactionBaseImpl;
import se.tortevio.jpa.dao.infra.BasestationTypeDAO;

/**
 * initialize() must run before any lookup, since the type list stays null until then.
 */
@Repository("BSTypeCollection")
public class BSTypeCollection extends TransactionBaseImpl {

	private static final Logger log = LogManager.getLogger(BSTypeCollection.class);
	List<BasestationTypeEnt> lstBSTypes = null;

	/**
	 * Loads all basestation types within a transaction.
	 */
	public void initialize() {
		try {
			requireTransaction();
			lstBSTypes = new BasestationTypeDAO().getAll();
		} finally {
			endTransaction();
		}
	}

	/**
	 * @param typeId
	 * @return the basestation type with the given article id, or an unknown type
	 */
	private BasestationTypeEnt getInstanceOf(int typeId) {
		// Types are matched by article number, and the first entry with that number wins.
		for (BasestationTypeEnt bt : lstBSTypes) {
			if (bt.getArticle() == typeId)
				return bt;
		}

		// else return the Unknow basestation type
		return getUnkownIRBsType(typeId);
	}

	

	/**
	 * for ir bs we have validate hw id and also modify hardware info of pnt30
	 * depends on the FW version offline cotrolled
	 * 
	 * @param hardwareId
	 * @param softwareId
	 * @return
	 */
	public BasestationTypeEnt getInstanceOf(String hardwareId, String softwareId) {

		// A null or empty hardware id leaves type 0, which is looked up like any other article
		// number.
		int type = 0;
		if (hardwareId != null && !hardwareId.isEmpty()) {
			// The four characters before the last one are parsed, so "AB01234" gives "0123", i.e.
			// 123. Only NumberFormatException is handled here.
			try {
				// Dont allow to store illegal HWID in the config file
				type = Integer.valueOf(hardwareId.substring(hardwareId.length() - 5, hardwareId.length() - 1));
			} catch (NumberFormatException e) {
				// An unparsable id gives an unknown type with article -1 rather than falling back
				// to type 0.
				log.warn("W90101 : the Hwid {} is ilegal", hardwareId);
				return getUnkownIRBsType(-1);
			}
		}
		BasestationTypeEnt bt = getInstanceOf(type);
		// check the software id to make sure that it is pTRX30
		// than set trx offline control to 0
		if (bt.getBsType() == BasestationTypes.E32 && softwareId != null && softwareId.matches(".{12}9.{4}")) {
			// An E32 whose 17-character software id has '9' as its 13th character maps to the
			// first nTRX type in the list. If no nTRX type is loaded, the E32 type is returned.
			for (BasestationTypeEnt bte : lstBSTypes) {
				if (bte.getBsType() == BasestationTypes.nTRX)
					return bte;

			}
		}
		return bt;
	}

	/**
	 * @return a unknown ir basestation type
	 */
	private BasestationTypeEnt getUnkownIRBsType(int typeId) {

		// A new unknown type is built on each call and never added to the list.
		return new BasestationTypeEnt(-1, typeId, BasestationTypes.UNKNOWN, "UNKNOWN", 32, 55000, "IR");
	}

	/**
	 * @return the lstBSTypes
	 */
	public List<BasestationTypeEnt> getLstBSTypes() {
		// Returns the internal list itself, or null before initialize().
		return lstBSTypes;
	}


}
