/*
 * Decides how a view update is turned into frames and builds the matching generator.
 * getFrameGeneratorInfo compares the new view with the last transmitted price view, the request
 * type and the label's last state, and packs the choices into a FrameGeneratorInfo. create then
 * uses its useLDPage flag to pick an LD PAGE or an LD DATA generator. The
 * MICRO_BS_TRANSMISSION_ON_LINK system parameter is fetched from the application context on each
 * use and changes the choices made for LINK and FORCED_UPDATE requests.
 */
package se.tortevio.plframetransmission.datagenerator.d1image;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.ESLState;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.plproductmanagement.ESLConfigurationServiceInternal;
import se.tortevio.pricerlabel.request.PLRequestTypeDataViewTransmissionHandling;
import se.tortevio.serverapi.enums.ViewType;

/**
 * Utility designed to provide static methods for instantiation of frame generators
 * and for instantiation of corresponding FrameGeneratorInfo.
 */
class FrameGeneratorFactory {

    private static final Logger log = LogManager.getLogger(FrameGeneratorFactory.class);

    static FrameGenerator create(FrameGeneratorInfo info, PricerLabel pricerLabel, ESLConfigurationServiceInternal configService) {
        if (info.isUseLDPage()) {
            return new FrameGeneratorLDPage(pricerLabel, configService);
        } else {
            return new FrameGeneratorLDData(pricerLabel, configService);
        }
    }

    static FrameGeneratorInfo getFrameGeneratorInfo(ESLView newView,
                                      PLRequestType requestType,
                                      PricerLabel pricerLabel,
                                      PLRequestTypeDataViewTransmissionHandling transmissionHandling) {

        if (newView == null) {
            throw new IllegalArgumentException("Internal Error. New view must be provided.");
        }

        // For a price view the comparison base is the last transmitted price view, which may be
        // null; for any other view it is the new view itself.
        ESLView oldView = newView.isPriceView() ? transmissionHandling.getLastTransmittedPriceView() : newView;
        // A missing old view is only logged here; the next branch then handles the request like
        // LINK.
        if(requestType != PLRequestType.LINK && requestType != PLRequestType.FORCED_UPDATE && oldView == null){
            log.warn("L65162 : Internal error, no old view provided for an update request. Recoverable, frames generated as for LINK.");
        }

        // Full resend: LD PAGE frames, ending LDB mode and forced generation. A leading LD 2-byte
        // frame is requested only for PRICE views, and only when MICRO_BS_TRANSMISSION_ON_LINK is
        // false.
        if (requestType == PLRequestType.LINK || requestType == PLRequestType.FORCED_UPDATE || oldView == null || pricerLabel.getLastPlState() == ESLState.ROAMING) {
            return new FrameGeneratorInfo(true, true, false, !getSystemParameter().getBoolean(SystemParameters.MICRO_BS_TRANSMISSION_ON_LINK) && newView.getType() == ViewType.PRICE,
                    allowLeadingDisplayControl(requestType), false, new ArrayList<>(), true);
        } else if (newView.getType() == ViewType.PRICE) {
            boolean useLeadingDispCtrl = newView.hasScroll() && allowLeadingDisplayControl(requestType);
            // Same view id: LD DATA frames, with ending and leading display control both following
            // useLeadingDispCtrl, and no forced generation.
            if (oldView.getId().equals(newView.getId())) {
                return new FrameGeneratorInfo(false, false, useLeadingDispCtrl, false,
                        useLeadingDispCtrl, false, new ArrayList<>(), false);
            } else {
                boolean flashDiff = (oldView.hasFlash() != newView.hasFlash());
                // Scroll was added or removed, so LD PAGE frames are used. If the old view scrolls
                // and the new does not, the dropped pages are locked and display control leads; it
                // also ends the sequence if the new view flashes or flash changed. If the new view
                // scrolls and the old does not, there is no leading control and ending control is
                // always on.
                if (newView.hasScroll() != oldView.hasScroll()) {
                    List<Integer> lockPages = new ArrayList<>();
                    boolean endDispCtr;
                    if (oldView.hasScroll()) {
                        lockPages = getLockPages(oldView, newView);
                        useLeadingDispCtrl = true;
                        endDispCtr = false;
                    } else {
                        useLeadingDispCtrl = false;
                        endDispCtr = true;
                    }
                    if(useLeadingDispCtrl){
                        endDispCtr |= newView.hasFlash();
                    }
                    boolean endDispCtrOrFlash = endDispCtr || flashDiff;
                    return new FrameGeneratorInfo(true, false,
                            endDispCtrOrFlash, false, useLeadingDispCtrl, false, lockPages, false);
                } else if (newView.hasScroll() && oldView.hasScroll()) {
                    boolean flashOrLeadingDispCtrl = flashDiff || useLeadingDispCtrl;
                    return new FrameGeneratorInfo(true, false,
                            flashOrLeadingDispCtrl, false, useLeadingDispCtrl, false, getLockPages(oldView, newView), false);
                } else {
                    return new FrameGeneratorInfo(false, false,
                            false, false, false, flashDiff, new ArrayList<>(), false);
                }
            }
        } else {
            // Other view types get LD PAGE frames when the last or the to-be-transmitted price
            // view is missing, and LD DATA otherwise; no control flags are set.
            ESLView oldPriceView = transmissionHandling.getLastTransmittedPriceView();
            ESLView newPriceView = transmissionHandling.getToBeTransmittedPriceView();
            boolean ld2ByteSentForPrice = false;
            if (newPriceView == null || oldPriceView == null || oldView == null) {
                ld2ByteSentForPrice = true;
            }
            return new FrameGeneratorInfo(ld2ByteSentForPrice, false,
                    false, false, false, false, new ArrayList<>(), false);
        }
    }

    private static SystemParameterInternal getSystemParameter() {
        return PricerApplicationContextHolder.getBean(SystemParameterInternal.class);
    }

    /**
     * Returns the pages of oldView that are missing from newView, but only when the old view has
     * more scroll pages; otherwise the list is empty. Example: old pages {2,3,4} and new {2} give
     * 3 and 4 in HashSet order, so the list order is not fixed.
     */
    private static List<Integer> getLockPages(ESLView oldView, ESLView newView) {
        List<Integer> lockPages = new ArrayList<>();
        if (oldView.getNumOfScrollPages() > newView.getNumOfScrollPages()) {
            Set<Byte> oldScrollPages = new HashSet<>(oldView.getActualPages());
            Set<Byte> newScrollPages = new HashSet<>(newView.getActualPages());
            oldScrollPages.removeAll(newScrollPages);
            lockPages.addAll(oldScrollPages.stream().map(Byte::intValue).collect(Collectors.toList()));
        }
        return lockPages;
    }

    /**
     * && binds before ||, so any request other than LINK or FORCED_UPDATE is allowed; those two
     * are allowed only when MICRO_BS_TRANSMISSION_ON_LINK is false.
     */
    private static boolean allowLeadingDisplayControl(PLRequestType requestType) {
        return requestType != PLRequestType.LINK && requestType != PLRequestType.FORCED_UPDATE || !getSystemParameter().getBoolean(SystemParameters.MICRO_BS_TRANSMISSION_ON_LINK);
    }
}
