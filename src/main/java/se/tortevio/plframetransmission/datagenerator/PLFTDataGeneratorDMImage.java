/*
 * Builds the IR frame set that sends an image, LED settings, or both to one label. The constructor
 * fixes the LED and busy-blink controls and reads the used registers once. execute has two paths.
 * When the image is empty and LED data is due, it hands off to the LED generator. Otherwise
 * getImageData builds the payloads: a packet info frame, the image data frames and a source verify
 * frame. createFrameSet then wraps these into frames that share one packet ID, can put keycode
 * frames before them, and loads them into the request's frame data.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.framecodec.HistoricalPaddedLength;
import se.tortevio.framecodec.Utils;
import se.tortevio.framecodec.dmdata.DMIRBase;
import se.tortevio.framecodec.dmdata.DMIRSourceVerifyDM;
import se.tortevio.framecodec.dmdata.factories.BusyBlinkControl;
import se.tortevio.framecodec.dmdata.factories.ImageFramesFactory;
import se.tortevio.framecodec.dmdata.factories.ImageRequestInformation;
import se.tortevio.framecodec.dmdata.factories.LedControl;
import se.tortevio.framecodec.dmdata.lddatapi.PIDataImage;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameType;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.ImageTransmissionInfo;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataDM;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.ConfigInfo;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.dm.image.BitArrayImage;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationServiceImpl;
import se.tortevio.pricerlabel.service.validation.ValidationData;
import se.tortevio.pricerlabel.service.validation.ValidationOperations;
import se.tortevio.serverapi.enums.ViewType;

/**
 * PLFTDataGeneratorDMImage
 * <p>
 * Shall construct the frames required to send an image to a Pricer ESL
 * <p>
 */

public class PLFTDataGeneratorDMImage extends PLFTDataGeneratorBase {

  private static final Logger log = LogManager.getLogger(PLFTDataGeneratorDMImage.class);

  /**
   * Register set read from the supplier once, in the constructor; the same snapshot goes into
   * every packet info frame this instance builds.
   */
  private final Set<Byte> usedRegs;
  private final ESLView view;

  /**
   * Cast to byte when it goes into the packet info frame, so only its low 8 bits reach the label.
   */
  private final int updateRegister;
  private final int keycode;
  private final boolean refreshDisplayAfterUpdate;
  private final ImageTransmissionInfo trsInfo;
  /**
   * Read once from the label at construction and used for the keycode frames, the LED-only frames
   * and every wrapped data frame.
   */
  private final short accessCodeForTransmission;

  private final PricerLabel dmPricerLabel;

  private final boolean sendSetBasePage;

  /**
   * Set only in the constructor; read by execute, getLedData and the transmit checks, and passed
   * into the packet info frame.
   */
  private final LedControl ledControl;
  private final BusyBlinkControl busyBlinkControl;

  /**
   * The usedRegs supplier is called here exactly once, so later changes to its source do not
   * affect frames built by this instance.
   */
  public PLFTDataGeneratorDMImage(Supplier<Set<Byte>> usedRegs, ESLView view,
                                  int updateRegister, int keycode,
                                  boolean refreshDisplayAfterUpdate,
                                  ImageTransmissionInfo trsInfo,
                                  PLFTRequest plftRequest,
                                  PricerLabel dmPricerLabel,
                                  boolean flashLed,
                                  boolean forceLedOff,
                                  boolean sendSetBasePage,
                                  boolean strongLed) {
    super(plftRequest);
    this.view = view;
    this.usedRegs = usedRegs.get();
    this.updateRegister = updateRegister;
    this.sendSetBasePage = sendSetBasePage;
    this.keycode = keycode;
    this.refreshDisplayAfterUpdate = refreshDisplayAfterUpdate;
    this.trsInfo = trsInfo;
    this.accessCodeForTransmission = dmPricerLabel.getAccessCodeForTransmission();
    this.dmPricerLabel = dmPricerLabel;
    // Asks the validation service whether this barcode's label has the FLASHING_LED feature.
    boolean supportsLed = PricerLabelValidationServiceImpl.getSingleton().validate(
        new ValidationData(
            plftRequest.getBarcode(),
            EnumSet.of(ValidationOperations.FEATURES),
            EnumSet.of(EslFeature.FLASHING_LED)
        )
    ).isValidated();
    // Only a price view passes the caller's flashLed, strongLed and forceLedOff flags through. An
    // OFF view sets just the first flag, and any other view with an LED field gets all four false.
    if (supportsLed && view.hasLedFlashField()) {
      if (view.isPriceView()) {
        ledControl = new LedControl(true, flashLed, strongLed, forceLedOff);
      }
      else if (view.getType() == ViewType.OFF) {
        ledControl = new LedControl(true, false, false, false);
      }
      else {
        ledControl = new LedControl(false, false, false, false);
      }
    }
    else {
      // Without LED support or an LED field, only forceLedOff on an LED-capable label gives a
      // non-empty control, with the first and last flags true, for example (true, false, false,
      // true).
      if (supportsLed && forceLedOff) {
        ledControl = new LedControl(true, false, false, true);
      } else {
        ledControl = new LedControl(false, false, false, false);
      }
    }
    // The && stops at the USE_BUSY_BLINK system parameter, so the BUSY_BLINK feature check runs
    // only when that parameter is on. The second busy-blink flag needs the view type to be exactly
    // PRICE.
    boolean supportsBusyBlink = getSystemParameter().getBoolean(SystemParameters.USE_BUSY_BLINK) &&
        PricerLabelValidationServiceImpl.getSingleton().validate(
            new ValidationData(
                plftRequest.getBarcode(),
                EnumSet.of(ValidationOperations.FEATURES),
                EnumSet.of(EslFeature.BUSY_BLINK)
        )
    ).isValidated();
    // BB enable is based on the request being a link, the ViewType and the ESL's busy blink support.
    busyBlinkControl = new BusyBlinkControl(supportsBusyBlink && plftRequest.getPlRequest().isOfType(PLRequestType.LINK),
        view.getType() == ViewType.PRICE);
    log.debug("A44549 : {} LedControl information for transmission: {}", plftRequest.getBarcode(), ledControl);
    log.debug("A45262 : {} BusyBlinkControl information for transmission: {}", plftRequest.getBarcode(), busyBlinkControl);
  }

  /**
   * Looks the bean up from the application context on every call rather than keeping it.
   */
  public SystemParameterInternal getSystemParameter() {
    return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
  }

  /**
   * With the LED enabled, 1800 goes to the command as a short and to the statistics job as a long,
   * with the mode taken from the strong flag. Otherwise it returns the PLRequestTypeDataLEDOff
   * subtype with an off statistics job.
   */
  private PLRequestTypeDataLED getLedData() {
    if (ledControl.isEnableLed()) {
      return new PLRequestTypeDataLED((short) 1800, ledControl.isStrongLed(),
          FlashLedStatsJob.createOn(plftRequest.getBarcode(),
              FlashLedStatsJob.LedMode.getMode(ledControl.isStrongLed()),
              1800L));
    } else {
      return new PLRequestTypeDataLEDOff(FlashLedStatsJob.createOff(plftRequest.getBarcode()));
    }
  }

  /**
   * The image path runs whenever the image has bits or no LED transmission is due, so an empty
   * image with no LED data still goes through frame generation.
   */
  @Override
  public void execute(BasestationTypes bsType) {
    // If there is no data to transmitt, but LED data, we can by pass all image generation
    if (trsInfo.getImage().getLength() == 0 && ledControl.transmitLed()) {
      plftRequest.setUsesArbitraryDataGeneration(true);
      log.debug("L67490 : {} No image to transmitt, only led information", plftRequest.getBarcode());
      final PLRequestTypeDataLED data = getLedData();
      // Builds the LED frames in a fresh FrameChainList, using the same static helper that the
      // standalone LED generator uses.
      PLFTDataGeneratorDMLed.addFlashLedRequest(plftRequest, accessCodeForTransmission, bsType, data, new FrameChainList());
      // data.getClass() is the concrete class, plain LED or LED-off, so only earlier data of that
      // exact class is cleared before the new data is stored.
      if (plftRequest.getPlRequest().commandDataExists(data.getClass())) {
        plftRequest.getPlRequest().getCommandDataAndClear(data.getClass());
      }
      plftRequest.getPlRequest().setCommandData(data);
    } else {
      // A null type falls back to MINI, so later frame-length lookups always get a base station
      // type.
      if (bsType == null) {
        log.debug("L67275 : {} No BSType provided when generating frames, defaulting to Mini-BS, ie short frames.", plftRequest.getBarcode());
        bsType = BasestationTypes.MINI;
      }
      // The batch is ordered packet info frame, data frames, verify frame. createFrameSet keeps
      // this order when it wraps them.
      List<byte[]> data = getImageData(bsType);
      if (log.isDebugEnabled()) {
        log.debug("D43601 : {} Frames generated. ReqType={} Register={}." +
                " Refresh={} Send SetBasePage={} For BSType: {}",
            plftRequest.getBarcode(), plftRequest.getPLRequestType(),
            updateRegister, refreshDisplayAfterUpdate, sendSetBasePage, bsType.name());
      }
      createFrameSet(data, bsType);
      log.debug("L43602 : {} Frame Set created.", plftRequest.getBarcode());
      // Replace any earlier LED command data with the current one
      if (ledControl.isEnableLedControl()) {
        // On this path the LED state reaches the label through ledControl inside the packet info
        // frame. Here only the request's stored command data is replaced, and only when both
        // control and transmission are enabled.
        if (ledControl.transmitLed()) {
          final PLRequestTypeDataLED led = getLedData();
          if (plftRequest.getPlRequest().commandDataExists(led.getClass())) {
            plftRequest.getPlRequest().getCommandDataAndClear(led.getClass());
          }
          plftRequest.getPlRequest().setCommandData(led);
        }
      }
    }

  }

  /**
   * Data frames are generated before the size is computed because the frame-based size depends on
   * how many there are.
   */
  private List<byte[]> getImageData(BasestationTypes bsType) {
    final BitArrayImage ba = trsInfo.getImage();

    final EslDriverType driver = plftRequest.getPlRequest().getDriver();

    final List<byte[]> imageDataFrames = PLFTDataGeneratorDMUtil.generateDataFrames(plftRequest, ba, bsType);

    // Without IMAGE_SIZE_IN_FRAMES, the size is the bit length rounded up to whole bytes: 1001
    // bits gives 125 + 1 = 126. With it, the size is the frame count times the largest payload the
    // driver and base station type allow, for example 10 × 20 = 200.
    final int magicalSize;
    if (!plftRequest.hasEslFeature(EslFeature.IMAGE_SIZE_IN_FRAMES)) {
      // We use the actual image size
      final int len = ba.getLength();
      final int lenBytes = len / 8;
      final int remainder = (len % 8) > 0 ? 1 : 0;
      magicalSize = lenBytes + remainder;
      log.trace("L44034 : {} Using actual image size.", plftRequest.getBarcode());
    } else {
      log.trace("L44035 : {} Using image size as mutilple of frame size.", plftRequest.getBarcode());
      // We use the image size as a multiple of the payload size
      final int nTotalNoBytes = imageDataFrames.size() * PLFTDataGeneratorDMUtil.getMaximumSupportedDataFrameLength(driver.getSupportedFrameLength(plftRequest.getBarcode()), bsType);
      magicalSize = (short) nTotalNoBytes;
    }

    // For drivers needing compression, the size is compared with the screen buffer, height × width
    // / 8. For a 296×128 screen that is 4736 bytes. Exceeding it only logs a warning, and the
    // frames are still built.
    if (plftRequest.getPlRequest().getDriver().hasFeature(EslFeature.REQUIRES_COMPRESSION, plftRequest.getBarcode())) {
      final EslDriverType dr = plftRequest.getPlRequest().getDriver();
      final Dimension dmScreenSize = dr.getDMScreenSize();
      if (magicalSize > (dmScreenSize.getHeight() * dmScreenSize.getWidth() / 8)) {
        log.warn("L44898 : {} This ESL requires compressed data due to a FW issue. In this case the compressed data is larger than the uncompressed and also larger then the ESL's internal buffer which means that the data cannot be received correctly. Change the template.",
            plftRequest.getBarcode());
      }
    }

    // Pack the Packet Information frame, Data frame, Verify frame in the order
    final List<byte[]> transmissionFrameBatch = new ArrayList<>(imageDataFrames.size() + 2);
    // The packet info frame goes first and carries the size just computed, the target register and
    // the LED and busy-blink controls.
    transmissionFrameBatch.add(packetInfoFrameCodecImpl(updateRegister, magicalSize, driver));
    transmissionFrameBatch.addAll(imageDataFrames);
    // A source verify frame closes the batch after the last data frame.
    transmissionFrameBatch.add(new DMIRSourceVerifyDM().getIRData(true, new HistoricalPaddedLength()));
    return transmissionFrameBatch;
  }

  /**
   * The compression type follows trsInfo: run-length when the image is compressed, none otherwise.
   * The keycode is cast to short and the register to byte.
   */
  private byte[] packetInfoFrameCodecImpl(int register, int magicalSize, EslDriverType driverType) {
    List<DMIRBase> irb = ImageFramesFactory.getImageUpdate(
        driverType,
        trsInfo.getInfo(),
        new ImageRequestInformation(
            trsInfo.isCompressed() ? PIDataImage.CompressionType.RUNNING_LENGTH : PIDataImage.CompressionType.NONE,
            (byte) register,
            (short) keycode,
            refreshDisplayAfterUpdate,
            usedRegs,
            view.isInfoView(),
            sendSetBasePage),
        magicalSize,
        plftRequest.getBarcode(),
        ledControl,
        busyBlinkControl);
    // Only the first element the factory returns is encoded, so that list must not be empty.
    return irb.get(0).getIRData(true, new HistoricalPaddedLength());
  }

  @Data
  private static class DMPLFrameChainHelper {
    private final ArrayList<Frame> frames;
    private final byte packetID;
  }

  /**
   * Forced updates, links, and UPDATE requests whose label keycode status is non-zero send the
   * system keycode. The two unlink types send the fixed value 96. Every other request type adds
   * nothing and returns false.
   */
  private boolean generateKeycodeFrames(FrameChainList plftframeChainList, BasestationTypes bsType) {
    boolean frameAdded = false;
    final ArrayList<Frame> keycodeList = new ArrayList<>();

    if (plftRequest.getPLRequestType().isForcedUpdateOrLink() ||
        (plftRequest.isOfType(PLRequestType.UPDATE) && dmPricerLabel.getKeyCodeStatus() != 0)) {
      final Frame frameKeycode = generateKeycodeFrame(PLDBManager.getSingletonX().getSystemKeyCode());
      // Sending a wake frame before activating the keycode monitor
      final Frame pingFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);
      // The wake frame is added before the keycode frame, and both are loaded into the caller's
      // chain list ahead of the image frames.
      keycodeList.add(pingFrame);
      frameAdded = true;
      keycodeList.add(frameKeycode);
      // Only this branch updates the label's keycode status, to 1, after the keycode frames have
      // been built.
      dmPricerLabel.updateKeyCodeStatus(null, (byte) 1);

      PLFTRequestData.loadFrameSet((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest, bsType), plftframeChainList, keycodeList,
          plftRequest.getActiveProtocol().getProtocolMask());
    } else if (plftRequest.isOfType(PLRequestType.UNLINK_ACTUAL_LINKED) ||
        plftRequest.isOfType(PLRequestType.UNLINK_ACTUAL_NOT_LINKED_XXX)) {
      final Frame frameKeycode = generateKeycodeFrame(96);
      // Sending a wake frame before activating the keycode monitor
      final Frame pingFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);
      keycodeList.add(pingFrame);
      frameAdded = true;
      keycodeList.add(frameKeycode);
      PLFTRequestData.loadFrameSet((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest, bsType), plftframeChainList, keycodeList,
          plftRequest.getActiveProtocol().getProtocolMask());
    }
    return frameAdded;
  }

  /**
   * Wraps the specification's keycode bytes, built from barcode, protocol code, keycode and access
   * code, into a frame typed KEYCODE_FRAME.
   */
  private Frame generateKeycodeFrame(final int keyCode) {
    return new Frame(DMPLFrameSpecification.getSingleton().generateKeycodeFrame(
        plftRequest.getBarcode(), plftRequest.getActiveProtocol().getProtocolCode(),
        keyCode, accessCodeForTransmission), FrameType.KEYCODE_FRAME);
  }

  /**
   * Keycode frames are loaded into the same chain list first, and only for PRICE or OFF views when
   * both the configured keycode switch and the SEPARATE_KEYCODE_FRAMES feature are on.
   */
  private void createFrameSet(List<byte[]> frameBatches, BasestationTypes bsType) {
    final FrameChainList plftFrameChainList = new FrameChainList();

    if (view.getType() == ViewType.PRICE || view.getType() == ViewType.OFF) {
      if (PricerApplicationContextHolder.getBean(ConfigInfo.class).isKeyCodeSwitch() &&
          plftRequest.hasEslFeature(EslFeature.SEPARATE_KEYCODE_FRAMES)) {
        generateKeycodeFrames(plftFrameChainList, bsType);
      }
    }

    // Passing null makes the helper take a new packet ID from the frame specification.
    DMPLFrameChainHelper frameChainHelper = getDMPLFrameChain(frameBatches, null);
    PLFTRequestData.loadFrameSet((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest, bsType), plftFrameChainList,
        frameChainHelper.getFrames(),
        plftRequest.getActiveProtocol().getProtocolMask());

    // The extra verify chain reuses the image chain's packet ID. It goes to
    // setFalseAckHandlingData instead of the frame chain list, and this cast needs the factory to
    // return a PLFTRequestDataDM.
    if (getSystemParameter().getBoolean(SystemParameters.FA_PERFORM_FALSE_ACK_TEST_EVERY_TRANSMISSION)) {
      final List<byte[]> verifyBatch = new ArrayList<>();
      verifyBatch.add(new DMIRSourceVerifyDM().getIRData(true, new HistoricalPaddedLength()));
      DMPLFrameChainHelper extraVerifyChainHelper = getDMPLFrameChain(verifyBatch, frameChainHelper.getPacketID());
      ((PLFTRequestDataDM) PLFTRequestDataFactory.getPLFTRequestData(plftRequest, bsType)).setFalseAckHandlingData(
          extraVerifyChainHelper.getFrames(), plftRequest.getActiveProtocol().getProtocolMask());
    }
  }

  // Returns the frame chain and the packet id
  private DMPLFrameChainHelper getDMPLFrameChain(List<byte[]> transmissionFrameBatch, Byte defaultPacketId) {

    // A given ID is reused as is. Otherwise a new one comes from the frame specification.
    byte packetID;
    if (defaultPacketId != null) {
      packetID = (byte)defaultPacketId;
    } else {
      packetID = DMPLFrameSpecification.getSingleton().getByPacketID();
    }
    final ArrayList<Frame> frameCollection = new ArrayList<>();

    // Sending a wake frame before the data frames
    final Frame pingFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest);
    frameCollection.add(pingFrame);

    log.trace("L43547 : {} System going to load the Data Frames. With the Package ID: {}",
        plftRequest.getBarcode(), packetID);

    // Each payload is wrapped with the same packet ID and access code, keeping the batch order
    // after the leading wake frame.
    for (byte[] data : transmissionFrameBatch) {
      final Frame dataFrame = Utils.wrapDMPayloadIntoFrame(plftRequest, accessCodeForTransmission,
          packetID, data);

      frameCollection.add(dataFrame);
    }
    log.trace("L43517 : {} System loaded the Data Frames. With the Package ID: {}",
        this.plftRequest.getBarcode(), packetID);
    return new DMPLFrameChainHelper(frameCollection, packetID);
  }


  /**
   * True when LED data is due or the image has at least one bit. An empty image with no LED data
   * gives false.
   */
  @Override
  public boolean haveDataToTransmitt() {
    return ledControl.transmitLed() || trsInfo.getImage().getLength() > 0;
  }

  /**
   * Same test as the LED-only branch in execute. Since lengths are never negative, <= 0 behaves as
   * == 0.
   */
  public boolean onlyLedTransmission() {
    return ledControl.transmitLed() && trsInfo.getImage().getLength() <= 0;
  }
}
