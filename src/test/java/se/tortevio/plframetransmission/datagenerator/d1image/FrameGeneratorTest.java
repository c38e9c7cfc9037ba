package se.tortevio.plframetransmission.datagenerator.d1image;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ItemPropertyValue;
import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.service.PLRequestWaitererNoOp;

/**
 * The price frame of a segment (D1) label of the shipped configuration and driver.
 */
public class FrameGeneratorTest {

  @Test
  public void aSegmentPriceShowsItsDigitsAndItsDecimalPoint() throws Exception {
    TestLabels.configuration();
    // 1 (segments 1,2), 2 (7,8,10,11,13), the point (28), 5 (14,16,17,19,20) and 0 (21-26)
    byte[] expected = { (byte) 0x86, 0x6D, (byte) 0xFB, 0x17 };
    assertThat(priceFrame("12.50")).isEqualTo(expected);
    assertThat(priceFrame("12,50")).isEqualTo(expected);
  }

  private static byte[] priceFrame(String price) {
    ESLConfigurationServiceInternal config = RunningServer.bean(ESLConfigurationServiceInternal.class);
    ESLModel model = config.getModel("D1");
    Item item = new Item(Collections.singletonList(new ItemPropertyValue(SystemDefinedItemProperty.PRICE.getDefaultItemPropertyId(), price)));
    return FrameGenerator.getFrameData(RunningServer.bean(ESLFieldGenerator.class).generateESLData(null, model, model.getPriceViews().get(0),
        ESLFieldGenerator.LinkOrderMapBuilder.build(item), Collections.emptyMap(), new ESLProperties(), TransmissionPriority.NeverTransmit,
        false, new PLRequestWaitererNoOp()), config.getDeviceFileInfo(2).getDeviceInstance(), 0, null);
  }
}
