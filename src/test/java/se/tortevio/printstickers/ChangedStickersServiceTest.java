package se.tortevio.printstickers;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

/**
 * J53: a changed sticker is taken off its queue by the "Changed Sticker" thread, which stores a
 * print batch named after the label's ESL model with a request for the item.
 */
public class ChangedStickersServiceTest {

  @Test
  public void aChangedStickerIsStoredInAPrintBatchOfItsModel() throws Exception {
    String item = TestLabels.ITEM;
    ValidESLBarcode barcode = TestLabels.dm();
    ESLModel model = RunningServer.bean(ESLConfigurationServiceInternal.class).getModel("DM");
    PLRequest request = new PLRequest(PLRequestType.FORCED_UPDATE, barcode, TransmissionPriority.UpdateBatch);
    request.setModelId(model.getId());

    RunningServer.bean(ChangedStickersQueue.class).add(request, new ItemId(item));
    TestLabels.await(() -> RunningServer.bean(StickersServiceInternal.class).getAllPrintBatches().stream()
        .anyMatch(b -> b.getBatchName().contains("_DM_") && b.getRequests().stream().anyMatch(r -> r.getItemId().getItemId().equals(item))));
  }
}
