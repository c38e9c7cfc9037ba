/*
 * Final step of an unlink for D1 labels. It runs the shared unlink step, records or clears a
 * failed-unlink entry, and deletes the label's D1 rows. It then settles the per-register checksums
 * of the request's frames by whether each frame was acknowledged. The shared step's result is
 * returned unchanged, and the D1 cleanup here runs whatever that result is.
 */
package se.tortevio.pricerlabel.request;

import java.sql.SQLException;
import java.util.ArrayList;

import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.dbaccess.QueryExecutor;
import se.tortevio.infrastructure.basestation.ir.Frame;
import se.tortevio.infrastructure.basestation.ir.FrameState;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestData;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.d1.D1PLDBManager;

public class FinalTaskUnlinkD1 extends FinalTaskUnlink{

    public FinalTaskUnlinkD1(CommonServices commonServices) {
        super(commonServices);
    }

    /**
     * Reads the frames and the checksum map from the request. A register whose frame got an ack
     * has its last sent checksum updated; any other register has its changed checksum reset.
     */
    private static void processRegisters(PLFTRequest plftRequest){
        ArrayList<Frame> frameList = ((PLFTRequestData) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).getFrames();
        PLRequestTypeDataD1ChecksumMap commandData = plftRequest.getCommandData(PLRequestTypeDataD1ChecksumMap.class);
        for (Frame frame : frameList) {
            // we don't care about rubbish registers
            if (frame.getTargetRegister() == -1) {
                continue;
            }
            if (FrameState.ACK_RECEIVED == frame.getState()) {
                commandData.updateLastSentChecksum(frame.getTargetRegister());
            } else {
                commandData.resetChangedChecksums(frame.getTargetRegister());
            }
        }
        // clear all changed checksums in map since we know everything is transmitted either correct or incorrect
        commandData.resetChangedChecksums();
    }

    @Override
    public PLRequestTaskResult execute(QueryExecutor qe, PLFTResponse plftResponse, PricerLabel pl, CommandState status) throws SQLException{
        PLRequestTaskResult result = super.execute(qe, plftResponse, pl, status);

        // A failed-unlink entry is kept only when the response is roaming and
        // ACK_REQUIRED_FOR_UNLINK is set; otherwise any such entry is deleted.
        if (plftResponse.isRoaming() && commonServices.getSystemParameter().getBoolean(SystemParameters.ACK_REQUIRED_FOR_UNLINK)) {
            PLDBManager.getSingletonX().addFailedUnlink(qe, plftResponse.getBarcode(), pl.getAccessCode());
        } else {
            PLDBManager.getSingletonX().removeFailedUnlink(qe, pl.getBarcode());
        }
        D1PLDBManager.getSingleton().removePL(qe, pl.getBarcode());
        D1PLDBManager.getSingleton().removeD1Data(qe,pl.getBarcode());
        processRegisters( plftResponse.getPlftRequest());

        return result;
    }

}
