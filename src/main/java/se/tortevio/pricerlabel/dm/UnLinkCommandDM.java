/*
 * Unlinks a DM label from its content. processRequest puts LED-off command data on the request,
 * replaces the label's view list with one built from a generated off view, and passes the unlink
 * model, an empty link order and an empty link-property map to transmitNextRequestState, with the
 * barcode as the only property. processResponse leaves the cleanup to a final unlink task and
 * finishes. The remaining overrides tune the inherited transmission: the price register is always
 * zero, orientation comes from the driver type, and the parameters mark the transmission as an
 * unlink request.
 */
package se.tortevio.pricerlabel.dm;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.prc.SystemDefinedItemProperty;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.FlashLedStatsJob;
import se.tortevio.pricerlabel.OffViewFactory;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.FinalTaskUnlinkDm;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLEDOff;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UnLinkCommandDM extends DisplayCommandDM{

    private static final Logger log = LogManager.getLogger(UnLinkCommandDM.class);

    public UnLinkCommandDM(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }

    @Override
    public CommandState processRequest(PLRequest plRequest) throws TransmissionRequestAddException,
                                                                   ESLFailStateException {
        // The LED-off data is created for this label's barcode, so the LED is switched off as part
        // of the unlink.
        plRequest.setCommandData(new PLRequestTypeDataLEDOff(FlashLedStatsJob.createOff(getBarcode())));

        ESLView offView = PricerApplicationContextHolder.getBean(OffViewFactory.class)
                                                        .generateOffView(getBarcode());
        // The off view replaces whatever view list the label held before, and the second list is
        // empty.
        ViewList viewList = ViewList.createFromViews(offView, new ArrayList<>());
        pricerLabel.setViewList(viewList);
        // Only one property is sent: the barcode, stored under the system-defined PLBARCODE item
        // property id.
        ESLProperties prop = new ESLProperties();
        prop.addESLProperty(SystemDefinedItemProperty.PLBARCODE.getDefaultItemPropertyId(),
                            getBarcode().getBarcode());

        return transmitNextRequestState(plRequest,
                                        ESLModel.eslModelForUnlink(),
                                        ESLFieldGenerator.LinkOrderMapBuilder.empty(),
                                        new HashMap<>(),
                                        prop);
    }

    @Override
    public CommandState processResponse(PLFTResponse plftResponse) {
        // The response's content, roaming included, is not checked here; any further handling
        // after the unlink is left to FinalTaskUnlinkDm.
        plftResponse.setFinalTask(new FinalTaskUnlinkDm(commonServices));
        return CommandState.DONE_PROCESS_NEXT;
    }

    @Override
    protected DMRegistrySource.PriceRegister getPriceRegisterType() {
        return DMRegistrySource.PriceRegister.ALWAYS_ZERO;
    }

    @Override
    protected void adjustFieldData(ESLFieldData esLFieldData) {
        // The field data takes its orientation from the label's driver type.
        esLFieldData.setEslOrientation(getDriverType().getOrientation());
    }

    @Override
    protected TransmissionParameters getTransmissionParameters(PLRequest plRequest,
                                                               ESLView view) {
        // The request and view are ignored; every view gets the same parameters, with only the
        // unlink flag set.
        return new TransmissionParameters().activateUnlinkRequest();
    }
}
