/*
 * Queues UPDATE requests to refresh labels that are linked to items. Links come from the
 * PLDBManager singleton, either for one item or for all items. Each link becomes a request
 * carrying its barcode, model id and subcell, which is added to the shared PLRequestQueue, and the
 * interactive flag chooses the priority.
 */
package se.tortevio.pricerlabel;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.plframetransmission.SubcellServiceInternal;

@Component("PLRefreshController")
public class PLRefreshController  {

    private final SubcellServiceInternal subcellService;

    @Autowired
    public PLRefreshController(SubcellServiceInternal subcellService) {
        this.subcellService = subcellService;
    }

    public void refresh(boolean isInteractive) {
        // The cast selects the item-id overload, since a bare null would also match the MultiLink
        // one.
        refreshLinkedPL((ValidItemId)null, isInteractive);
    }

    public void refreshLinkedPL(ValidItemId itemId, boolean isInteractive) {
        Collection<MultiLink> aLinks;
        // A null item, a null master id or an empty one falls back to refreshing every link.
        if (itemId != null && itemId.getMasterId() != null && !itemId.getMasterId().isEmpty()) {
            aLinks = PLDBManager.getSingletonX().getMultiLink(itemId, subcellService);
        } else {
            aLinks = PLDBManager.getSingletonX().getAllLinks();
        }
        for (MultiLink aLink : aLinks) {
            refreshLinkedPL(aLink, isInteractive);
        }
    }

    public void refreshLinkedPL(MultiLink multiLink, boolean isInteractive) {
        // Interactive refreshes use Update priority; all others use UpdateBatch.
        PLRequest plRequest = new PLRequest(PLRequestType.UPDATE, multiLink.getBarcode(), (isInteractive ? TransmissionPriority.Update : TransmissionPriority.UpdateBatch));
        plRequest.setModelId(multiLink.getModelId());
        plRequest.setSubcell(multiLink.getSubcell());
        PLRequestQueue.getInstance().add(plRequest);
    }

}
