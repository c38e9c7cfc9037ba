/*
 * Calls flashLedOn and flashLedOff on PricerLabelService with barcodes as strings and compares the
 * FlashLedResult values. A linked DM label is flashed for 5 and turned off with SUCCESS. A
 * well-formed barcode with the "0999" suffix gets ERROR_UNKNOWN_DEVICE_TYPE, whether turned on,
 * turned on with time 0 or turned off. A string that is not a barcode gets ERROR_INVALID_BARCODE
 * from both calls.
 */
package se.tortevio.pricerlabel.service;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.TestLabels;
import se.tortevio.basesupport.pojo.globalenum.FlashLedResult;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;

/**
 * Flashing a label's LED, as the API and the PFI LED command call it. A linked DM label with
 * a flashing LED is flashed and turned off through the base-station stand-in; a label type without
 * a driver and a malformed barcode are refused.
 */
public class FlashLedTest {

  @Test
  public void aLinkedLabelsLedIsFlashedAndTurnedOff() throws Exception {
    PricerLabelService labels = RunningServer.bean(PricerLabelService.class);
    ValidESLBarcode barcode = TestLabels.dm();

    // Both calls must succeed in turn, the second turning off the flash the first started.
    assertThat(labels.flashLedOn(barcode.getBarcode(), 5, false, false)).isEqualTo(FlashLedResult.SUCCESS);
    assertThat(labels.flashLedOff(barcode.getBarcode(), false)).isEqualTo(FlashLedResult.SUCCESS);
  }

  @Test
  public void barcodeAndDeviceTypeAreCheckedBeforeAFlashIsQueued() {
    PricerLabelService labels = RunningServer.bean(PricerLabelService.class);
    // "A", twelve nanoTime digits and the suffix "0999": well formed, but of a type with no
    // driver.
    String barcode = "A" + String.format("%012d", System.nanoTime() % 1_000_000_000_000L) + "0999";

    assertThat(labels.flashLedOn(barcode, 5, false, false)).isEqualTo(FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE);
    // A time of 0 turns the flash off, which checks the same.
    assertThat(labels.flashLedOn(barcode, 0, false, false)).isEqualTo(FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE);
    assertThat(labels.flashLedOff(barcode, false)).isEqualTo(FlashLedResult.ERROR_UNKNOWN_DEVICE_TYPE);
    // Text that is not a barcode is rejected as such, before any device type lookup.
    assertThat(labels.flashLedOn("not a barcode", 5, false, false)).isEqualTo(FlashLedResult.ERROR_INVALID_BARCODE);
    assertThat(labels.flashLedOff("not a barcode", false)).isEqualTo(FlashLedResult.ERROR_INVALID_BARCODE);
  }
}
