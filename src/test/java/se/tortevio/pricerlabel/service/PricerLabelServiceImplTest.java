package se.tortevio.pricerlabel.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import java.util.Collections;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.globalenum.ResultCode;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.iteminfo.ItemId;
import se.tortevio.basesupport.pojo.exception.LinkError;
import se.tortevio.basesupport.pojo.labelinfo.LinkInformation;
import se.tortevio.esl.type.UnknownDeviceTypeException;
import se.tortevio.webcontainer.PublicServicesImpl;

/**
 * J13 link/unlink and J17 force-update, as the APIs and the UI call the label service. This
 * installation has no signed ESL drivers in DeviceFiles, so every label type is unknown and the
 * calls end at the barcode and device-type checks.
 */
public class PricerLabelServiceImplTest {

  private static final String UNKNOWN_TYPE_BARCODE = "A0000012345670999";

  private final PricerLabelService labels = RunningServer.bean(PublicServicesImpl.class).getPricerLabelService();

  @Test
  public void linkAndUnlinkRefuseMalformedBarcodesAndUnknownLabelTypes() {
    ItemId item = new ItemId("J13-item");
    assertThat(linkError(() -> labels.link(item, new ESLBarcode("A12"), new LinkInformation())))
        .isEqualTo(ResultCode.ERROR_INVALID_BARCODE);
    assertThat(linkError(() -> labels.link(item, new ESLBarcode(UNKNOWN_TYPE_BARCODE), null)))
        .isEqualTo(ResultCode.ERROR_INVALID_PL_PRODUCT);
    assertThat(linkError(() -> labels.unlink(new ESLBarcode(""), null, null, 500)))
        .isEqualTo(ResultCode.ERROR_INVALID_BARCODE);
    assertThat(linkError(() -> labels.unlink(new ESLBarcode(UNKNOWN_TYPE_BARCODE), null, null, 500)))
        .isEqualTo(ResultCode.ERROR_INVALID_PL_PRODUCT);
    // A status id that no link or unlink handed out reads as null, not as PENDING.
    assertThat(labels.getLinkStatus(-1L)).isNull();
  }

  @Test
  public void forceUpdateChecksEveryBarcode() {
    assertThatThrownBy(() -> labels.forceUpdate(null)).isInstanceOf(IllegalArgumentException.class);
    assertThatThrownBy(() -> labels.forceUpdate(Collections.singletonList(new ESLBarcode(UNKNOWN_TYPE_BARCODE))))
        .isInstanceOf(UnknownDeviceTypeException.class);
  }

  private interface LinkCall {
    Object call() throws LinkError;
  }

  private static ResultCode linkError(LinkCall call) {
    LinkError error = catchThrowableOfType(() -> call.call(), LinkError.class);
    assertThat(error).isNotNull();
    return error.getErrorCause();
  }
}
