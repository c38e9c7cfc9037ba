/*
 * Builds the short frame chain that flashes a label's LED. execute reads the LED command data
 * stored on the request. The static addFlashLedRequest, which the image generator also calls on
 * its LED-only path, creates the LED frame and loads the chain into the request's frame data.
 */
package se.tortevio.plframetransmission.datagenerator;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.eslconfig.configpojo.LedInformation;
import se.tortevio.framecodec.FrameCodecStaticFrameGen;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.dm.DMPLFrameSpecification;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLED;

public class PLFTDataGeneratorDMLed extends PLFTDataGeneratorBase implements LedInformation {

  private final short accessCode;

  /**
   * Package-private; the access code given here is used for every LED frame this instance builds.
   */
  PLFTDataGeneratorDMLed(PLFTRequest plftRequest, short accessCode) {
    super(plftRequest);
    this.accessCode = accessCode;
  }


  @Override
  public void execute(BasestationTypes bsType) {

    // Reads the LED command data already stored on the request and builds frames from it in a
    // fresh FrameChainList.
    final PLRequestTypeDataLED requestData = this.plftRequest.getPlRequest().getCommandData(PLRequestTypeDataLED.class);
    addFlashLedRequest(plftRequest, accessCode, bsType, requestData, new FrameChainList());
  }

  public static void addFlashLedRequest(PLFTRequest plftRequest, short accessCode, BasestationTypes bsType, PLRequestTypeDataLED requestData, FrameChainList frameChainList) {
    final List<Frame> frameChain = getFrameChain(plftRequest, accessCode, requestData,
        plftRequest.getActiveProtocol().getProtocolCode());

    PLFTRequestData.loadFrameSet((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest, bsType), frameChainList, frameChain,
        plftRequest.getActiveProtocol().getProtocolMask());

  }

  /**
   * The adjusted time is passed both as the period and as a flag that is true when it is 0.
   * Broadcast labels get the LED frame twice, the second on a cloned byte array, and only the
   * first copy is linked to the request. Other labels get a wake frame followed by the LED frame.
   */
  public static List<Frame> getFrameChain(PLFTRequest plftRequest, short code, PLRequestTypeDataLED requestData, byte protocolCode) {

    short timePeriod = requestData.getAdjustedTime();
    boolean strongLed = requestData.isStrongLed();

    final byte[] flashLedFrame = DMPLFrameSpecification.getSingleton().createTempShowViewDMFrame(
        plftRequest.getBarcode().getPLId(), protocolCode, code,
        timePeriod, (byte) 8, timePeriod == 0, strongLed);

    final Frame frame = new Frame(flashLedFrame);
    frame.setPlftRequest(plftRequest);

    List<Frame> frameChain = new ArrayList<>();

    if(plftRequest.getBarcode().isBroadcastESL()) {
      frameChain.add(frame);
      final Frame frameDupl = new Frame(flashLedFrame.clone());
      frameChain.add(frameDupl);
    }
    else {
      final Frame pingFrame = FrameCodecStaticFrameGen.getuProcWakeUp(plftRequest.getPlRequest(), protocolCode);
      frameChain.add(pingFrame);
      frameChain.add(frame);
    }

    return frameChain;
  }

  /**
   * Always true, since this generator exists only to send its LED frame.
   */
  @Override
  public boolean haveDataToTransmitt() {
    return true;
  }
}
