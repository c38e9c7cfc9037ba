/*
 * Unlink command that sends one generated off view instead of the model views. The view is sent
 * with no model, an empty link order, empty link properties and properties holding only the label
 * barcode. The request takes its register from the config registry and always has type OFF, with
 * data from the unlink image generator and with unlink transmission parameters. The first response
 * ends the command and attaches FinalTaskUnlinkD1 as the response's final task, and setup goes
 * through a DisplayCommandD1Setup.
 */
package se.tortevio.pricerlabel.d1;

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
import se.tortevio.plframetransmission.datagenerator.PLFTDataGenerator;
import se.tortevio.plframetransmission.datagenerator.d1image.PLFTDataGeneratorD1ImageUnlink;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.plframetransmission.request.PLFTRequestFactory;
import se.tortevio.plframetransmission.request.ViewInfo;
import se.tortevio.plframetransmission.response.PLFTResponse;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.OffViewFactory;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.d1dm.DisplayCommand;
import se.tortevio.pricerlabel.dm.TransmissionParameters;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.request.FinalTaskUnlinkD1;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

public class UnLinkCommandD1 extends DisplayCommand {
    private final static Logger log = LogManager.getLogger(UnLinkCommandD1.class);

    private DisplayCommandD1Setup  commandDMSetup;

    public UnLinkCommandD1(final PricerLabel pricerLabel, final CommonServices commonServices) {
        super(pricerLabel, commonServices);
                commandDMSetup = new DisplayCommandD1Setup();
    }

    @Override
    public CommandState processRequest(final PLRequest plRequest) throws TransmissionRequestAddException, ESLFailStateException {
    	
        // The off view is generated per barcode by the OffViewFactory bean from the application
        // context.
        ESLView offView = PricerApplicationContextHolder.getBean(OffViewFactory.class).generateOffView(getBarcode());
        
        // The list holds the off view and an empty list of other views.
        ViewList viewList = ViewList.createFromViews(offView, new ArrayList<ESLView>());
        
        pricerLabel.setViewList(viewList);
    
        ESLProperties prop = new ESLProperties();
        // The barcode is the only property, stored under the system-defined PLBARCODE property id.
        prop.addESLProperty(SystemDefinedItemProperty.PLBARCODE.getDefaultItemPropertyId(), getBarcode().getBarcode());
        // No model is passed, because the off view carries everything the unlink request sends.
        return transmitNextRequestState(plRequest, null, ESLFieldGenerator.LinkOrderMapBuilder.empty(), new HashMap(), prop);    	
    }

    @Override
    protected PLFTRequest getTransmissionRequest(final PLRequest plRequest, final ESLModel eslModel, final ESLView view,
            final ESLFieldData fieldData, final int register,
            final TransmissionParameters pars) {

        // The register argument is not used; the register comes from the view's config-registry
        // entry, and the type is forced to OFF.
        PLFTRequest plftRequest = PLFTRequestFactory.createTransmissionRequest(plRequest,
                new ViewInfo(view.getId(), view.getESLRegister(ESLView.CONFIG_REGISTRY_SOURCE) , ViewType.OFF),
                this.getRechargeTime());
        
        PLFTDataGenerator gen = new PLFTDataGeneratorD1ImageUnlink(plftRequest, this.pricerLabel, commonServices.getConfigService(),
                view, fieldData);
        // The generator gets no system parameters, so the freezer scroll adjustment of the display
        // commands does not apply.
        plftRequest.getData(null).setDataGenerator(gen);
      
        return plftRequest;
    }

    @Override
    public CommandState processResponse(final PLFTResponse plftResponse) throws TransmissionRequestAddException {
    	
    	// The command ends after one response whatever its roaming state, and the remaining unlink
    	// work is left to FinalTaskUnlinkD1.
    	plftResponse.setFinalTask(new FinalTaskUnlinkD1(commonServices));
    	
    	return CommandState.DONE_PROCESS_NEXT;
    }
    
    @Override
    protected TransmissionParameters getTransmissionParameters(final PLRequest plRequest, final ESLView view) {
        // Every view of this command is sent with the unlink flag set on fresh parameters.
        return new TransmissionParameters().activateUnlinkRequest();
    }

    @Override
    protected ESLView.RegisterSource getRegisterSource() {
        return ESLView.CONFIG_REGISTRY_SOURCE;
    }

    @Override
    public void init(PLRequest plRequest) {
            commandDMSetup.init(plRequest);
    }

    @Override
    public void verifyCommandSetup(PLRequest plRequest) throws ESLFailStateException {
            commandDMSetup.verifyCommandSetup(plRequest);
    }

}
