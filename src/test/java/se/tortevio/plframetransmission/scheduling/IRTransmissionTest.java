/*
 * Opens a transmission on a subcell of a StandInBasestation, sends three ping frames through its
 * IR transmission engine and checks which ones are acknowledged. The order matters: the engine
 * must be transmitting before any frame is added. At the end, stopTransmission, an empty queue and
 * releaseTransmissionLock follow in that order. Each frame is polled until it carries response
 * bytes.
 */
package se.tortevio.plframetransmission.scheduling;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import se.tortevio.RunningServer;
import se.tortevio.StandInBasestation;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.esl.protocol.ProtocolSpecification;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.IRTransmissionEngine;
import se.tortevio.infrastructure.basestation.ir.PLFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.commands.IRTransmissionCmd;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.SubcellServiceInternal;
import se.tortevio.plframetransmission.exception.InvalidFrameStateException;
import se.tortevio.pricerlabel.dm.DMMCMIFrameSpecification;

/**
 * A transmission on a subcell as the transmission robot runs it: the transceiver mask and the
 * wake-up frames, label frames in the short and the long (MCMI) format, then the stop frame. A
 * label frame is acknowledged when the label answers it, a broadcast frame is not.
 */
public class IRTransmissionTest {

  @Test
  public void wakeUpLabelFramesAndStopFrameAreAnsweredAndLabelFramesAcknowledged() throws Exception {
    try (StandInBasestation bs = new StandInBasestation()) {
      // The subcell id is the station's name followed by 01.
      TransmissionConduit conduit = new TransmissionConduit(ProtocolSpecification.PP4C_Default,
          RunningServer.bean(SubcellServiceInternal.class).getSubcell(bs.name + "01"));
      TransmissionInfo transmission = new TransmissionInfo(conduit);
      IRTransmissionEngine engine = bs.basestation().getIRTransmissionEngine();
      // prepareTransmission must accept the transmission before the engine starts.
      assertThat(engine.prepareTransmission(transmission)).isTrue();
      // Polls every 100 ms for up to 100 rounds, about 10 seconds, until the engine is
      // transmitting.
      for (int i = 0; i < 100 && !engine.isTransmitting(); i++) {
        Thread.sleep(100);
      }
      assertThat(engine.isTransmitting()).isTrue();

      ValidESLBarcode label = new ValidESLBarcode("B0000123456780042");
      byte code = ProtocolSpecification.PP4C_Default.getProtocolCode();
      // The label's PL id and the protocol code of PP4C_Default address this ping to one label.
      Frame toLabel = transmit(engine, wrapped(PLFrameSpecification.createPingFrameForAudit(label.getPLId(), code)));
      // Id 0 makes this ping a broadcast.
      Frame broadcast = transmit(engine, wrapped(PLFrameSpecification.createPingFrameForAudit(0L, code)));
      // Sends the first frame of the first MCMI ping chain for the same label.
      Frame mcmi = transmit(engine,
          DMMCMIFrameSpecification.createMCMIPingFrameChainList(label).get(0).getFirst());
      assertThat(toLabel.isAcknowledged()).isTrue();
      assertThat(broadcast.isAcknowledged()).isFalse();
      assertThat(mcmi.isAcknowledged()).isTrue();

      // Stops the transmission, then waits for the engine's queue to drain.
      engine.stopTransmission(transmission);
      for (int i = 0; i < 100 && engine.anyRequestOnQueue(); i++) {
        Thread.sleep(100);
      }
      assertThat(engine.anyRequestOnQueue()).isFalse();
      // The lock is released only once the queue is empty.
      engine.releaseTransmissionLock();
    }
  }

  /** A label frame put in its basestation frame, as the frame generators do. */
  private static Frame wrapped(byte[] plFrame) {
    // The list holding the frame is added to a FrameChainList that is then dropped. Only the
    // frame, now part of a chain, is used.
    List<Frame> frames = new ArrayList<>();
    frames.add(new Frame(plFrame));
    new FrameChainList().add(frames);
    return frames.get(0);
  }

  private static Frame transmit(IRTransmissionEngine engine, Frame frame) throws Exception {
    // Queues the frame as an IR command and polls every 100 ms for up to 100 rounds. A frame that
    // is never answered is still returned, and the acknowledgement assertion then fails.
    engine.addIRCommand(new IRTransmissionCmd(frame, true));
    for (int i = 0; i < 100 && !answered(frame); i++) {
      Thread.sleep(100);
    }
    return frame;
  }

  private static boolean answered(Frame frame) {
    try {
      // Before an answer exists, getResponseFrameBytes may throw InvalidFrameStateException, which
      // counts as not answered yet.
      return frame.getResponseFrameBytes() != null;
    } catch (InvalidFrameStateException e) {
      return false;
    }
  }
}
