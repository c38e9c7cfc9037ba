/*
 * Builds the frame bytes of a D1 label through ESLFieldGenerator and FrameGenerator.getFrameData,
 * and compares them with fixed byte arrays. priceFrame feeds an item that has only a price into
 * the model's first price view. The off-view test takes its view from OffViewFactory for a segment
 * barcode. Both go through frame, which generates the label data and turns it into bytes with the
 * device instance of device file 2 and the given register.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.OffViewFactory;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PLRequestWaitererNoOp;

/**
 * The price and off frames of a segment (D1) label of the shipped configuration, driver and font.
 */
public class FrameGeneratorTest {

  @Test
  public void aSegmentPriceShowsItsDigitsAndItsDecimalPoint() throws Exception {
    // The configuration must be loaded before any model or view is read.
    TestLabels.configuration();
    // 1 (segments 1,2), 2 (7,8,10,11,13), the point (28), 5 (14,16,17,19,20) and 0 (21-26)
    byte[] expected = { (byte) 0x86, 0x6D, (byte) 0xFB, 0x17 };
    assertThat(priceFrame("12.50")).isEqualTo(expected);
    // A comma as decimal separator must give the same bytes as a point.
    assertThat(priceFrame("12,50")).isEqualTo(expected);
  }

  @Test
  public void theOffViewOfASegmentLabelIsFramed() throws Exception {
    TestLabels.configuration();
    // The unlink's off view writes OFF into mainprice, right aligned: the O falls on the point-only
    // position, which lights none of its segments; F (segments a, e, f, g) on 14-20 and on 21-27.
    ValidESLBarcode barcode = TestLabels.barcode(TestLabels.SEGMENT);
    // The off view is generated for this barcode, with no model involved.
    ESLView off = RunningServer.bean(OffViewFactory.class).generateOffView(barcode);
    ESLProperties properties = new ESLProperties();
    // The only property supplied is the barcode; no item is linked.
    properties.addESLProperty(SystemDefinedItemProperty.PLBARCODE.getDefaultItemPropertyId(), barcode.getBarcode());
    byte[] expected = { 0x00, 0x40, 0x3C, 0x0E };
    // The register comes from the view's CONFIG_REGISTRY_SOURCE entry, while priceFrame uses
    // register 0.
    assertThat(frame(barcode, null, off, ESLFieldGenerator.LinkOrderMapBuilder.empty(), properties,
        off.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE))).isEqualTo(expected);
  }

  private static byte[] priceFrame(String price) {
    ESLConfigurationServiceInternal config = RunningServer.bean(ESLConfigurationServiceInternal.class);
    // The price frame uses the D1 model with no barcode.
    ESLModel model = config.getModel("D1");
    Item item = new Item(Collections.singletonList(new ItemPropertyValue(SystemDefinedItemProperty.PRICE.getDefaultItemPropertyId(), price)));
    // LinkOrderMapBuilder.build links the single price item. The off-view test passes an empty map
    // instead.
    return frame(null, model, model.getPriceViews().get(0), ESLFieldGenerator.LinkOrderMapBuilder.build(item), new ESLProperties(), 0);
  }

  private static byte[] frame(ValidESLBarcode barcode, ESLModel model, ESLView view, Map<Integer, Item> linkOrder, ESLProperties properties,
      int register) {
    // Passes priority NeverTransmit, an empty map and a PLRequestWaitererNoOp, then frames only
    // the returned data. The device file and the barcode go to getFrameData together with the
    // register.
    return FrameGenerator.getFrameData(RunningServer.bean(ESLFieldGenerator.class).generateESLData(barcode, model, view, linkOrder,
        Collections.emptyMap(), properties, TransmissionPriority.NeverTransmit, false, new PLRequestWaitererNoOp()),
        RunningServer.bean(ESLConfigurationServiceInternal.class).getDeviceFileInfo(2).getDeviceInstance(), register, barcode);
  }
}
