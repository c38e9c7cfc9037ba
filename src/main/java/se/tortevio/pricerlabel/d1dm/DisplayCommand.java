/*
 * Base for display commands that push views to a price label one frame at a time and, once nothing
 * is left to send, may queue a preload request. Subclasses must override getTransmissionRequest
 * and getRegisterSource, whose base versions throw, and may override adjustFieldData and
 * getTransmissionParameters. Each call to transmitNextRequest asks the label's view list for views
 * until one yields data to send. It queues that frame and stores the view and register as
 * last-sent-view command data on the label request. getViewList builds such a view list from the
 * model and the item linked at each position.
 */
package se.tortevio.pricerlabel.d1dm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.error.PricerRuntimeException;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.iteminfo.ValidItemId;
import se.tortevio.basesupport.pojo.labelinfo.LinkProperties;
import se.tortevio.basesupport.pojo.transmission.TransmissionPriority;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.eslconfig.ESLFieldGenerator;
import se.tortevio.eslconfig.ESLProperties;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLType;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.item.ItemProxyImpl;
import se.tortevio.plframetransmission.request.PLFTRequest;
import se.tortevio.pricerlabel.CommandState;
import se.tortevio.pricerlabel.MultiLink;
import se.tortevio.pricerlabel.PLDBManager;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestQueue;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.ViewList;
import se.tortevio.pricerlabel.cmd.AbstractCommand;
import se.tortevio.pricerlabel.dm.TransmissionParameters;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataLastSentView;
import se.tortevio.serverapi.enums.ViewType;
import se.tortevio.serverapi.exception.TransmissionRequestAddException;

/**
 * Abstract class used for most normal display commands that the pricelabel sends.
 * 
 * It provides methods for sending preloads etc.
 */
public abstract class DisplayCommand extends AbstractCommand {
	private static final Logger log = LogManager.getLogger(DisplayCommand.class);

	protected DisplayCommand(PricerLabel pricerLabel, CommonServices commonServices) {
		super(pricerLabel, commonServices);
	}
	
    /**
     * Resolves one IPF per link position and checks it against the model. For a multi-item model
     * the array has one slot per link position and is filled by link key, so keys must lie in 0 to
     * positions-1 or the array store throws. Positions with no linked item stay null; for example,
     * three positions with items at keys 0 and 2 give [ipf0, null, ipf2]. A single-item model uses
     * only one linked item.
     */
    protected ViewList getViewList(ESLModel model, Map<Integer, Item> linkOrder,
                                   boolean includeLed) throws ESLFailStateException {

        List<String> ipfs;
        if (model.isMultiItemSupported()) {
            String[] ipfArray = new String[model.getLinkPositions().size()];
            for (Map.Entry<Integer, Item> entry: linkOrder.entrySet()) {
                ipfArray[entry.getKey()] = commonServices.getConfigService().getIpf(entry.getValue());
            }
            ipfs = Arrays.asList(ipfArray);
        } else {
            // If a single link is supported and controller forgets to send a linkOrder something is wrong.
            // An empty set will later cause the display to fail.
            if (linkOrder == null || linkOrder.size() < 1) {
                log.warn("L45392 : Item may not be null when fetching view list, returning null will fail esl."); //$NON-NLS-1$
                throw new ESLFailStateException("Item may not be null when fetching view list, returning null will fail esl."); //$NON-NLS-1$
            }
            ipfs = new ArrayList<>();
            // The first value returned by the map's iterator is used, and any further entries are
            // ignored.
            ipfs.add(commonServices.getConfigService().getIpf(
                    linkOrder.values().iterator().next()));

        }

        // Null IPFs, such as unlinked slots in the multi-item array, are skipped. Every other IPF
        // must have a PRICE view in the model or the command fails here instead of later.
        for(String ipf : ipfs) {
            if(ipf != null && !model.containsViewForIPF(ViewType.PRICE, ipf))
                throw new ESLFailStateException("Internal error: PRICE view not found for ipf " + ipf);
        }

        return ViewList.create(model, ipfs, commonServices, includeLed);
    }
    
    /**
     * Puts the preload request, if one was built, on the shared request queue; otherwise does
     * nothing.
     */
    private void sendPreloadCommand(PLRequestType typeOfPreload) {
        getNextPreloadRequest(typeOfPreload)
                .ifPresent(plRequest -> PLRequestQueue.getInstance().add(plRequest));
    }

    /**
     * A request is built only when the label type supports preloading for this barcode, a
     * multi-link with a link order exists, and at least one linked item has a future update time.
     * The first such item ends the search, so one request covers the whole label rather than one
     * request per item.
     */
    private Optional<PLRequest> getNextPreloadRequest(PLRequestType typeOfPreload) {
        ESLType eslType = commonServices.getConfigService().getType(getDriverType().getType());
        if (!eslType.isSupportsPreloading(getBarcode())) {
            return Optional.empty();
        }

        // The type check comes after the preloading check, so a label type without preloading
        // returns empty even when given a wrong type.
        if (typeOfPreload != PLRequestType.FORCED_PRELOAD && typeOfPreload != PLRequestType.PRELOAD) {
            log.error("L65652 : Internal error, wrong preload type supplied: " + typeOfPreload); //$NON-NLS-1$
            throw new IllegalArgumentException("Internal error, wrong preload type supplied: " + typeOfPreload); //$NON-NLS-1$
        }
        MultiLink multilink = PLDBManager.getSingletonX().getMultiLink(getBarcode(), commonServices.getSubcellService());
        if (multilink == null || multilink.getLinkOrder() == null) {
            return Optional.empty();
        }
        for (Map.Entry<Integer, ValidItemId> entry: multilink.getLinkOrder().entrySet()) {
            String nextFutureUpdateTime = ItemProxyImpl.getSingleton().getNextFutureUpdateTime(entry.getValue());
            if (nextFutureUpdateTime != null) {
                PLRequest request = new PLRequest(typeOfPreload, getBarcode(), TransmissionPriority.Preload);
                // Model and subcell come from the stored multi-link rather than from the current
                // request.
                request.setModelId(multilink.getModelId());
                request.setSubcell(multilink.getSubcell());
                request.setRunAsNextCommand(pricerLabel);
                return Optional.of(request);
            }
        }

        return Optional.empty();
    }

    /**
     * Maps the result of transmitNextRequest to a state: a queued frame means waiting for its
     * response, and no frame means the command is done.
     */
    protected CommandState transmitNextRequestState(PLRequest plRequest, ESLModel eslModel,
                                                    Map<Integer, Item> linkOrder, Map<Integer, LinkProperties> linkProperties,
                                                    ESLProperties eslProperties, boolean doPreload)
            throws TransmissionRequestAddException, ESLFailStateException {
        if (transmitNextRequest(plRequest, eslModel, linkOrder, linkProperties, eslProperties, doPreload)) {
            return CommandState.WAITING_FOR_RESPONSE;
        }
        return CommandState.DONE_PROCESS_NEXT;
    }


    /**
     * Overload that always allows a preload when no view is sent.
     */
    protected CommandState transmitNextRequestState(PLRequest plRequest, ESLModel eslModel,
                                                    Map<Integer, Item> linkOrder, Map<Integer, LinkProperties> linkProperties,
                                                    ESLProperties eslProperties)
            throws TransmissionRequestAddException, ESLFailStateException {
        return transmitNextRequestState(plRequest, eslModel, linkOrder, linkProperties, eslProperties, true);
    }

    /**
     * Overload that always allows a preload when no view is sent.
     */
    protected boolean transmitNextRequest(PLRequest plRequest, ESLModel eslModel,
                                          Map<Integer, Item> linkOrder, Map<Integer, LinkProperties> linkProperties,
                                          ESLProperties eslProperties)
            throws TransmissionRequestAddException, ESLFailStateException {
        return transmitNextRequest(plRequest, eslModel, linkOrder, linkProperties, eslProperties, true);
    }

    /**
     * Hook for subclasses to change the generated field data before the register and request are
     * built; the base version does nothing.
     */
    protected void adjustFieldData(ESLFieldData fieldData) {
    }

	/**
	 * Queues at most one view frame per call. A view whose built request has no data is skipped
	 * and the loop asks the view list again. The first view with data is queued and ends the loop.
	 * Returns true only if a frame was queued, so callers keep waiting for responses until a call
	 * sends nothing.
	 */
	protected boolean transmitNextRequest(PLRequest plRequest, ESLModel eslModel, 
                                          Map<Integer, Item> linkOrder, Map<Integer, LinkProperties> linkProperties, 
                                          ESLProperties eslProperties, boolean doPreload) throws ESLFailStateException, TransmissionRequestAddException {
        boolean isAnyViewTransmitted = false;

        Optional<ESLView> nextViewToTransmit;
        while ((nextViewToTransmit = pricerLabel.getViewList().getNextViewToTransmit()).isPresent()) {
            ESLView view = nextViewToTransmit.get();
            ESLFieldGenerator fg = PricerApplicationContextHolder.getBean(ESLFieldGenerator.class);
            final ESLFieldData fieldData = fg.generateESLData(getBarcode(),
                    eslModel, view, linkOrder, linkProperties, eslProperties, plRequest.getPriority(),
                    plRequest.getRequestType().isPreloadRelated(),
                    pricerLabel);
            adjustFieldData(fieldData);

            // The register depends on the source chosen by the subclass, so the same view can map
            // to different registers in different commands.
            int register = view.getESLRegister(getRegisterSource());

            TransmissionParameters pars = getTransmissionParameters(plRequest, view);

            PLFTRequest plftRequest =
                    getTransmissionRequest(plRequest, eslModel, view, fieldData, register, pars);
            if (!plftRequest.getData(null).haveDataToTransmit()) {
                continue;

            }
            addForTransmission(plftRequest);
            // Any earlier last-sent-view record is cleared before the new one is stored, so only
            // the view and register of the latest queued frame stay on the request.
            plRequest.commandDataExistsAndClear(PLRequestTypeDataLastSentView.class);
            plRequest.setCommandData(new PLRequestTypeDataLastSentView(view, register));
            log.trace("L42604 : {} Sending for Request ID: {}", getBarcode(), plftRequest.getId()); //$NON-NLS-1$
            isAnyViewTransmitted = true;
            break;
        }

        // Preload is considered only in a call that sent no view, that is, once the display views
        // are exhausted. It needs page switching, preloading support for the type, and either a
        // label not yet preloaded or a multi-item model. A multi-item model is therefore preloaded
        // again even when already preloaded.
        if (doPreload && !isAnyViewTransmitted) {
            ESLType eslType = PricerApplicationContextHolder.getBean(ESLConfigurationServiceInternal.class)
                    .getType(getBarcode().getPLTypeId());
            if (pricerLabel.isPageSwitchingSupported()
                    && eslType.isSupportsPreloading(getBarcode())
                    && (!pricerLabel.getPreloaded() || eslModel.isMultiItemSupported())) {
                // Forced updates or links produce a forced preload; any other request type
                // produces a normal preload.
                sendPreloadCommand(plRequest.getRequestType().isForcedUpdateOrLink() ?
                        PLRequestType.FORCED_PRELOAD : PLRequestType.PRELOAD);

            }

        }
        return isAnyViewTransmitted;
    }

    /**
     * The base version returns fresh default parameters for every view; subclasses can override it
     * to vary them by request or view.
     */
    protected TransmissionParameters getTransmissionParameters(PLRequest plRequest, ESLView view) {
        return new TransmissionParameters();
    }

    protected PLFTRequest getTransmissionRequest(PLRequest plRequest, ESLModel eslModel, ESLView view,
                                                 ESLFieldData fieldData, int register, TransmissionParameters pars)
            throws ESLFailStateException {
        // Subclasses must supply the per-view frame request; calling the base version always
        // throws.
        throw new PricerRuntimeException("Internal error, should be handled in sub-class");
    }

    /**
     * Subclasses must choose the register source; calling the base version always throws.
     */
    protected ESLView.RegisterSource getRegisterSource() {
        throw new PricerRuntimeException("Internal error, should be handled in sub-class");
    }
}
