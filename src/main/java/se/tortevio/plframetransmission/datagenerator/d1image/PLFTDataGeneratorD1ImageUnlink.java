/*
 * Builds the frame chain list for an unlink request. It hands the label, configuration service,
 * request, view and field data to FrameGeneratorD1Unlink and stores the set it returns in the
 * request's D1 data. Unlike the image generator, it stores the list without checking its size and
 * reports data to transmit unconditionally.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.FrameChainList;
import se.tortevio.plframetransmission.datagenerator.PLFTDataGeneratorBase;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestDataD1;
import se.tortevio.plframetransmission.request.PLFTRequestDataFactory;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;

public class PLFTDataGeneratorD1ImageUnlink extends PLFTDataGeneratorBase {


    private final PricerLabel pricerLabel;
    private final ESLConfigurationServiceInternal configService;
    private final ESLView view;
    private final ESLFieldData fieldData;

    public PLFTDataGeneratorD1ImageUnlink(PLFTRequest plftRequest, PricerLabel pricerLabel,
                                          ESLConfigurationServiceInternal configService, ESLView view,
                                          ESLFieldData fieldData){

        super(plftRequest);

        this.pricerLabel = pricerLabel;
        this.configService = configService;
        this.view = view;
        this.fieldData = fieldData;

    }



    @Override
    public void execute(BasestationTypes bsType) {

        // A fresh generator is created on each execute call from the state captured at
        // construction.
        FrameGeneratorD1Unlink frameGeneratorD1Unlink = new FrameGeneratorD1Unlink( pricerLabel,
                configService,
                plftRequest,
                view,
                fieldData);

        // Whatever set is returned is stored as is, even an empty one.
        FrameChainList frameset = frameGeneratorD1Unlink.createFrameSet();

        // Put framechain list in the request.
        ((PLFTRequestDataD1) PLFTRequestDataFactory.getPLFTRequestData(plftRequest)).setFrameChainList(frameset);


    }

    @Override
    public boolean haveDataToTransmitt() {

        // Always true, whether or not execute has run.
        return true;
    }
}
