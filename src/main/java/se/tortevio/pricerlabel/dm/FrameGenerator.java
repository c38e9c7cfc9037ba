/*
 * Contract for building the transmission request for a label from the request, view, field data,
 * broadcast id, mode parameters and label model.
 */
package se.tortevio.pricerlabel.dm;

import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.PLRequest;

/**
 * Frame generator interface
 */
public interface FrameGenerator {
    public PLFTRequest getTransmissionRequest(PLRequest plRequest, final ESLView eslView,
            final ESLFieldData eslFieldData, final int broadcastId, TransmissionParameters modeParameters, ESLModel eslModel);
}
