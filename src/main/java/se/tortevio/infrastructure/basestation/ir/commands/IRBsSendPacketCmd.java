/*
 * Uploads an image to the basestation as a series of TD_PACKET frames. The constructor reads the
 * whole input stream up front into byte chunks held in a queue. Each getFrame call removes the
 * next chunk and wraps it with a running packet counter and the image id. hasMoreFrames reports
 * whether chunks remain, and responses are ignored.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.infrastructure.basestation.ir.BadResponseException;
import se.tortevio.infrastructure.basestation.ir.BasestationCommand;
import se.tortevio.infrastructure.basestation.ir.BasestationFrameSpecification;
import se.tortevio.infrastructure.basestation.ir.IRFrame;
import se.tortevio.jpa.entity.infra.Basestation;

public class IRBsSendPacketCmd extends BSCommand {

    private static final Logger log = LogManager.getLogger(IRBsSendPacketCmd.class);
    /**
     * The constructor fills this once and getFrame drains it. Its size drives hasMoreFrames.
     */
    private LinkedBlockingQueue<byte[]> physicalPacketList = null;
    public static final int PACKET_BUFF_SIZE = 32750; //32 thousand and change in bytes
    private IRBsWriteImageCmd.ImageID imageId;
    /**
     * Starts at 1 and rises by one per frame. Because it is a byte, it wraps from 127 to -128, so
     * the 128th frame carries -128.
     */
    private byte packetCounter = 1; // counter for physical packets

    public IRBsSendPacketCmd(Basestation bs, InputStream in, IRBsWriteImageCmd.ImageID imageId) {
        super(bs, BasestationCommand.TD_PACKET, null);

        physicalPacketList = new LinkedBlockingQueue<byte[]>();

        this.imageId = imageId;

        byte[] buffer = new byte[PACKET_BUFF_SIZE];
        InputStream inLoc = new BufferedInputStream(in, PACKET_BUFF_SIZE);
        int len = 0;

        try {
            // read may return fewer bytes than the buffer holds, so each chunk keeps its actual
            // length. For example, a 70,000-byte stream could give chunks of 32750, 32750 and
            // 4500. The loop ends when read returns -1 or 0.
            while ((len = inLoc.read(buffer)) > 0) {
                byte[] newBuff = new byte[len];
                // The copy is needed because the next read overwrites buffer.
                System.arraycopy(buffer, 0, newBuff, 0, len);

                physicalPacketList.add(newBuff);
            }

            inLoc.close();
            in.close();
        } catch (IOException e) {
            // On a read error, the chunks already read stay queued and are still sent as frames.
            log.error("E14271 : problem in reading upgrade packet ", e);
        }
    }

    @Override
    public boolean hasMoreFrames() {
        return (physicalPacketList.size() > 0);
    }

    @Override
    public IRFrame getFrame() {

        // remove() throws NoSuchElementException on an empty queue, so callers check hasMoreFrames
        // first.
        byte[] data = physicalPacketList.remove();

        byte[] abyFrame = BasestationFrameSpecification.getTD_PACKETCommand(packetCounter, imageId.getValue(), data);

        currentFrame = new IRFrame(this, abyFrame);
        // The counter advances only after the frame is built, so the first frame carries 1.
        packetCounter++;

        return currentFrame;
    }

    

    @Override
    protected void processResponseFrame(byte[] frame) throws BadResponseException {
        // nothing to do here. ignore
    }

    @Override
    public String getName() {
        return "IRBsSendPacketCmd";
    }
}
