package se.tortevio.pricerlabel.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;

/**
 * J28: flashing a label's LED, as the API and the PFI LED command call it. The installation has
 * no ESL drivers in DeviceFiles, so every label type is unknown and no flash gets past that
 * check.
 */
public class FlashLedTest {

  @Test
  public void barcodeAndDeviceTypeAreCheckedBeforeAFlashIsQueued() {
    PricerLabelService labels = RunningServer.bean(PricerLabelService.class);
    String barcode = "A" + String.format("%012d", System.nanoTime() % 1_000_000_000_000L) + "0001";

    assertThat(labels.flashLedOn(barcode, 5, false, false)).isEqualTo(FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE);
    // A time of 0 turns the flash off, which checks the same.
    assertThat(labels.flashLedOn(barcode, 0, false, false)).isEqualTo(FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE);
    assertThat(labels.flashLedOff(barcode, false)).isEqualTo(FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE);
    assertThat(labels.flashLedOn("not a barcode", 5, false, false)).isEqualTo(FlashLedResult.ERROR_INVALID_BARCODE);
    assertThat(labels.flashLedOff("not a barcode", false)).isEqualTo(FlashLedResult.ERROR_INVALID_BARCODE);
  }
}
