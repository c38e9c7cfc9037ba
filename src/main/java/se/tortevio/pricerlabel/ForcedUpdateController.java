/*
 * Queues forced-update label requests for every linked label, for one link, for an IR key, or for
 * all labels that are waiting for update or failed. Each path builds a FORCED_UPDATE request
 * carrying a barcode, model id and subcell and adds it to the shared request queue; nothing is
 * transmitted here.
 */
package se.tortevio.pricerlabel;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.plframetransmission.Subcell;
import se.tortevio.serverapi.ec.ConfigId;

public final class ForcedUpdateController {

	private static final Logger log = LogManager.getLogger(ForcedUpdateController.class);

	public static void forcedUpdateAll(TransmissionPriority priority) {
		// Each link that the database manager singleton returns gets its own request.
		PLDBManager.getSingletonX().getAllLinks().forEach(
				link -> forcedUpdate(link.getBarcode(), link.getModelId(), link.getSubcell(), priority));
	}

	public static void forcedUpdate(MultiLink link, TransmissionPriority priority) {
		forcedUpdate(link.getBarcode(), link.getModelId(), link.getSubcell(), priority);
	}

	private static void forcedUpdate(ValidESLBarcode barcode, ConfigId model, Subcell subcell, TransmissionPriority priority) {
		PLRequest request = new PLRequest(PLRequestType.FORCED_UPDATE, barcode, priority);
		request.setModelId(model);
		request.setSubcell(subcell);
		PLRequestQueue.getInstance().add(request);
	}

	public static void forceUpdateIRKey(ValidESLBarcode barcode, Subcell subcell, TransmissionPriority priority) {
		// An IR key is queued with ConfigId -1 in place of a link's model id.
		forcedUpdate(barcode, new ConfigId(-1), subcell, priority);
	}

	public static void fuAllFailedAndWfu(TransmissionPriority priority) {
		PLDBManager pldbManager = PLDBManager.getSingletonX();
		List<MultiLink> plsWithStateNotOK = new ArrayList<>();
		// Links waiting for update are queued before failed ones, in the order the database
		// manager returns them.
		plsWithStateNotOK.addAll(pldbManager.getLinksWithState(ESLState.WAITING_FOR_UPDATE));
		plsWithStateNotOK.addAll(pldbManager.getLinksWithState(ESLState.FAILED));

		for (MultiLink link : plsWithStateNotOK) {
			log.debug("D42351 : Adding the PL State with Not OK State in the Queue for " + link.getBarcode());
			forcedUpdate(link.getBarcode(), link.getModelId(), link.getSubcell(), priority);
		}
	}

}
