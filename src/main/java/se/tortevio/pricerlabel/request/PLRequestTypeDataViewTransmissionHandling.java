/*
 * Request data that captures, for one label, the views it last received and the primary view to
 * send next, then records the new view list as loaded in PLDBManager. Both views stay null until
 * initViewCollections runs.
 */
package se.tortevio.pricerlabel.request;

import lombok.Getter;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.exception.ESLFailStateException;

@Getter
public class PLRequestTypeDataViewTransmissionHandling extends PLRequestTypeDataNoOp {

    private ESLView toBeTransmittedPriceView;

    private ESLView lastTransmittedPriceView;

    public void initViewCollections(ValidESLBarcode barcode, ViewList viewList, CommonServices commonServices) throws ESLFailStateException {
        // Read before the loaded views are updated below, so it holds the state from before this
        // request.
        lastTransmittedPriceView = PLDBManager.getSingletonX().getAllLoadedViews(barcode, commonServices);
        toBeTransmittedPriceView = viewList.getPrimaryView();
        PLDBManager.getSingletonX().updateLoadedViewsToConfiguration(barcode, viewList);
    }

    private void setLastTransmittedPriceView(ESLView lastTransmittedPriceView) {
        this.lastTransmittedPriceView = lastTransmittedPriceView;
    }
}
