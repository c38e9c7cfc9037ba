/*
 * Builds the Command that handles one request type for one label. create reads the label's driver
 * type from the device-capability service and checks its features in a fixed order: DM or D1, then
 * IR key, then poster, and only then whether the barcode is a broadcast one. The D1/DM path first
 * tries commands shared by both kinds, then falls through to a DM table or a segment (D1) table
 * chosen by the label's own features. The D1/DM, DM, segment and poster paths pass the built
 * command to IntentFactory.inject before returning it; the IR-key and broadcast paths return it
 * without injection. A request type a table does not list ends in DoneProcessNextException, while
 * an unmatched label kind throws IllegalArgumentException.
 */
package se.tortevio.pricerlabel.cmdfactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.bootloader.CommonServices;
import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.item.ItemServiceInternal;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.pricerlabel.PLRequest;
import se.tortevio.pricerlabel.PLRequestType;
import se.tortevio.pricerlabel.PricerLabel;
import se.tortevio.pricerlabel.broadcast.BroadcastPricerLabel;
import se.tortevio.pricerlabel.broadcast.FlashLedKeepAliveBroadcastCommand;
import se.tortevio.pricerlabel.broadcast.SetBasePageBroadcastCommand;
import se.tortevio.pricerlabel.broadcast.ShowInfoCommand;
import se.tortevio.pricerlabel.broadcast.ShowViewCommand;
import se.tortevio.pricerlabel.broadcast.ShowViewD2DMCommand;
import se.tortevio.pricerlabel.broadcast.SnoozeCommand;
import se.tortevio.pricerlabel.cmd.Command;
import se.tortevio.pricerlabel.d1.ArbitraryUnlinkCommandD1;
import se.tortevio.pricerlabel.d1.AuditHeavyCommandD1;
import se.tortevio.pricerlabel.d1.LinkCommandD1;
import se.tortevio.pricerlabel.d1.UnLinkCommandD1;
import se.tortevio.pricerlabel.d1.UpdateCommandD1;
import se.tortevio.pricerlabel.d1dm.AuditCommandD1DM;
import se.tortevio.pricerlabel.d1dm.CheckBatteryCommandD1DM;
import se.tortevio.pricerlabel.d1dm.FlashLedCommandD1DM;
import se.tortevio.pricerlabel.d1dm.FlashLedKeepAliveSetupCommandD1DM;
import se.tortevio.pricerlabel.d1dm.GenerateIRPosCommandD1DM;
import se.tortevio.pricerlabel.d1dm.RoamingCommandD1DM;
import se.tortevio.pricerlabel.d1dm.SetNewAccessCodeCommandD1DM;
import se.tortevio.pricerlabel.d1dm.UnlinkCommandD1DM;
import se.tortevio.pricerlabel.d1dm.UpdateEslPropertiesD1DM;
import se.tortevio.pricerlabel.d1dm.UpdateLinkPropertiesD1DM;
import se.tortevio.pricerlabel.d1dm.VerifyChecksumCommandD1DM;
import se.tortevio.pricerlabel.dm.ArbitraryUnlinkCommandDM;
import se.tortevio.pricerlabel.dm.CheckFirmWareCommandDM;
import se.tortevio.pricerlabel.dm.GetFirmWareCommandDM;
import se.tortevio.pricerlabel.dm.LinkCommandDM;
import se.tortevio.pricerlabel.dm.PreloadCommandDM;
import se.tortevio.pricerlabel.dm.SetBasePageActivePageCommandDM;
import se.tortevio.pricerlabel.dm.SetBasePageAlternatePriceCommandDM;
import se.tortevio.pricerlabel.dm.SetBasePageCommandDM;
import se.tortevio.pricerlabel.dm.UnLinkCommandDM;
import se.tortevio.pricerlabel.dm.UpdateCommandDM;
import se.tortevio.pricerlabel.dm.UploadFirmwareCommandDM;
import se.tortevio.pricerlabel.dm.VerifyLedCommandDM;
import se.tortevio.pricerlabel.exception.DoneProcessNextException;
import se.tortevio.pricerlabel.exception.ESLFailStateException;
import se.tortevio.pricerlabel.irKey.LinkCommandIRKey;
import se.tortevio.pricerlabel.irKey.RoamingCommandIRKey;
import se.tortevio.pricerlabel.irKey.UnLinkCommandIRKey;
import se.tortevio.pricerlabel.poster.LinkCommandPoster;
import se.tortevio.pricerlabel.poster.UnlinkCommandPoster;
import se.tortevio.pricerlabel.poster.UpdateCommandPoster;

/**
 * Factory for Command. Creates the Command matching the ESL type and the PLRequestType.
 */
public class CommandFactory {

    private static final Logger log = LogManager.getLogger(CommandFactory.class);

    /**
     * The barcode decides the driver type and the request type decides the command. A driver type
     * with both the D1 or DM feature and IR_KEY takes the D1/DM path, because that check comes
     * first.
     */
    public static Command create(ValidESLBarcode barcode, PLRequestType commandID, PricerLabel pricerLabel,
            PLRequest plRequest, ItemServiceInternal itemService, CommonServices commonServices) throws ESLFailStateException, DoneProcessNextException {

        // The device-capability bean is fetched from the application context on each call, not
        // taken from commonServices.
        EslDriverType driverType = PricerApplicationContextHolder.getBean(DeviceCapabilityReaderInternal.class).getDriverType(barcode);
        // Order matters: a driver type with several of these features is handled by the first
        // check that matches.
        if (driverType.hasFeature(EslFeature.DM, null) || driverType.hasFeature(EslFeature.D1, null)) {
            return createD1DMCommand(commandID, pricerLabel, plRequest, itemService, commonServices);
        }
        if (driverType.hasFeature(EslFeature.IR_KEY, null)) {
            return createIRKeyCommand(commandID, pricerLabel, commonServices);
        }
        if (driverType.hasFeature(EslFeature.POSTER, null)) {
            return createPosterCommand(commandID, pricerLabel, plRequest, itemService, commonServices);
        }
        // Reached only when the driver type has none of the four features. The broadcast flag
        // comes from the barcode, not from the driver type.
        if (barcode.isBroadcastESL()) {
            return createBroadCastCommand(commandID, pricerLabel, plRequest, commonServices);
        }
        // A label that is neither a known kind nor a broadcast one is logged with its driver type
        // name. It is rejected with IllegalArgumentException rather than skipped like an
        // unsupported request type.
        log.error("L67287 : Internal error: Unhandled esltype when creating Command: {}", driverType.getName());
        throw new IllegalArgumentException("Internal error: Unhandled esltype when creating Command");
    }

    /**
     * Shared D1/DM table: a request type listed here maps to the same class whether the label is
     * DM or segment.
     */
    private static Command createD1DMCommand(PLRequestType commandID, PricerLabel pricerLabel, PLRequest plRequest,
            ItemServiceInternal itemService, CommonServices commonServices) throws ESLFailStateException, DoneProcessNextException {

        // null means "not in the shared table" and drives the fall-through after the switch.
        Command command = null;
        switch (commandID) {
        case FLASH_LED_KEEP_ALIVE_SETUP:
            command = new FlashLedKeepAliveSetupCommandD1DM(pricerLabel, commonServices);
            break;
        case FLASH_LED:
            command = new FlashLedCommandD1DM(pricerLabel, commonServices);
            break;
        // Both unlink-init variants map to one command class; the exact request type still reaches
        // inject.
        case UNLINK_INIT_FINDING_LINKED:
        case UNLINK_INIT_FINDING_NOT_LINKED:
            command = new UnlinkCommandD1DM(pricerLabel, commonServices);
            break;
        case VERIFY_CHECKSUM:
            command = new VerifyChecksumCommandD1DM(pricerLabel, commonServices);
            break;
        case GENERATE_IR_POS:
            command = new GenerateIRPosCommandD1DM(pricerLabel, commonServices);
            break;
        case UPDATE_ESL_PROPERTIES:
            command = new UpdateEslPropertiesD1DM(pricerLabel, commonServices);
            break;
        case UPDATE_LINK_PROPERTIES:
            command = new UpdateLinkPropertiesD1DM(pricerLabel, commonServices);
            break;
        case AUDIT:
            command = new AuditCommandD1DM(pricerLabel, commonServices);
            break;
        case CHECKBATTERY:
            command = new CheckBatteryCommandD1DM(pricerLabel, commonServices);
            break;
        case ROAMING:
            command = new RoamingCommandD1DM(pricerLabel, commonServices);
            break;
        case SET_NEW_ACCESS_CODE:
            command = new SetNewAccessCodeCommandD1DM(pricerLabel, commonServices);
            break;
        // The empty default leaves command null, so the label's own features choose the next
        // table.
        default:
        }

        // Only commands from the shared table are injected here; the DM and segment tables do
        // their own injection.
        if (command != null) {
            IntentFactory.inject(command, commandID, pricerLabel, plRequest, itemService, commonServices);
            return command;
        } else if (pricerLabel.hasEslFeature(EslFeature.DM)) {
            return createDMCommand(commandID, pricerLabel, plRequest, itemService, commonServices);
        } else if (pricerLabel.hasEslFeature(EslFeature.SEGMENT)) {
            return createD1Command(commandID, pricerLabel, plRequest, itemService, commonServices);
        }
        // Reached for a D1 or DM driver type whose label reports neither the DM nor the SEGMENT
        // feature.
        log.error("L52716 : Internal error: Unhandled esl type when creating Command: {}",
                pricerLabel.getDeviceCapabilities().getDriverType().getName());
        throw new IllegalArgumentException("Internal error: Unhandled esl type when creating Command");
    }

    /**
     * Segment (D1) table. It is the only path in this factory that calls init on the command, and
     * it does so before inject.
     */
    private static Command createD1Command(PLRequestType commandID, PricerLabel pricerLabel, PLRequest plRequest,
            ItemServiceInternal itemService, CommonServices commonServices) throws ESLFailStateException, DoneProcessNextException {

        Command command;
        switch (commandID) {
        case LINK:
        // FORCED_UPDATE reuses the link command; the original request type is still passed to
        // inject.
        case FORCED_UPDATE:
            command = new LinkCommandD1(pricerLabel, commonServices);
            break;
        case UNLINK_ACTUAL_LINKED:
            command = new UnLinkCommandD1(pricerLabel, commonServices);
            break;
        case UPDATE:
            command = new UpdateCommandD1(pricerLabel, commonServices);
            break;
        case UNLINK_ACTUAL_NOT_LINKED_XXX:
            command = new ArbitraryUnlinkCommandD1(pricerLabel, commonServices);
            break;
        case AUDIT_HEAVY:
            command = new AuditHeavyCommandD1(pricerLabel, commonServices);
            break;
        default:
            // Any type not listed, such as PRELOAD on a segment label, ends in
            // DoneProcessNextException rather than IllegalArgumentException.
            log.debug("L65522 : {} Unsupported command {} for poster. Ignoring", pricerLabel.getBarcode(), commandID);
            throw new DoneProcessNextException("Unsupported command for poster", null);
        }

        command.init(plRequest);
        IntentFactory.inject(command, commandID, pricerLabel, plRequest, itemService, commonServices);
        return command;
    }

    /**
     * Public, so a DM command can be built directly, skipping create's driver-type checks and the
     * shared D1/DM table. No init call is made on this path.
     */
    public static Command createDMCommand(PLRequestType plRequestType, PricerLabel pricerLabel, PLRequest plRequest,
            ItemServiceInternal itemService, CommonServices commonServices) throws ESLFailStateException, DoneProcessNextException {
        Command command;

        // Paired cases share a class: LINK with FORCED_UPDATE, and PRELOAD with FORCED_PRELOAD.
        switch (plRequestType) {
        case LINK:
        case FORCED_UPDATE:
            command = new LinkCommandDM(pricerLabel, commonServices);
            break;
        case UNLINK_ACTUAL_LINKED:
            command = new UnLinkCommandDM(pricerLabel, commonServices);
            break;
        case UPDATE:
            command = new UpdateCommandDM(pricerLabel, commonServices);
            break;
        case UNLINK_ACTUAL_NOT_LINKED_XXX:
            command = new ArbitraryUnlinkCommandDM(pricerLabel, commonServices);
            break;
        case PRELOAD:
        case FORCED_PRELOAD:
            command = new PreloadCommandDM(pricerLabel, commonServices);
            break;
        case SETBASEPAGE_ALTERNATE_PRICE_PAGE:
            command = new SetBasePageAlternatePriceCommandDM(pricerLabel, commonServices);
            break;
        case SETBASEPAGE_VIEWBASED:
            command = new SetBasePageCommandDM(pricerLabel, commonServices);
            break;
        case SETBASEPAGE_ACTIVE_PRICE_PAGE:
            command = new SetBasePageActivePageCommandDM(pricerLabel, commonServices);
            break;
        case UPLOAD_FIRMWARE:
            command = new UploadFirmwareCommandDM(pricerLabel, commonServices);
            break;
        case GET_FIRMWARE:
            command = new GetFirmWareCommandDM(pricerLabel, commonServices);
            break;
        case CHECK_FIRMWARE:
            // The only command built in this factory that also takes itemService in its
            // constructor.
            command = new CheckFirmWareCommandDM(pricerLabel, commonServices, itemService);
            break;
        case VERIFY_LED:
            command = new VerifyLedCommandDM(pricerLabel, commonServices);
            break;
        default:
            // Unlisted request types, including every segment-only one such as AUDIT_HEAVY, end in
            // DoneProcessNextException.
            log.debug("D44122 : {} Unsupported command {} for poster. Ignoring", pricerLabel.getBarcode(), plRequestType);
            throw new DoneProcessNextException("Unsupported command for poster", null);
        }
        IntentFactory.inject(command, plRequestType, pricerLabel, plRequest, itemService, commonServices);
        return command;
    }

    /**
     * Broadcast commands need the BroadcastPricerLabel subclass. Any other label type raises
     * ESLFailStateException, not IllegalArgumentException.
     */
    @SuppressWarnings("deprecation")
    private static Command createBroadCastCommand(PLRequestType commandID, PricerLabel pricerLabel, PLRequest plRequest,
            CommonServices commonServices) throws ESLFailStateException, DoneProcessNextException {
        if (!(pricerLabel instanceof BroadcastPricerLabel)) {
            log.error("L67393 : {} Internal error, wrong esl type, should be DM", plRequest.getBarcode());
            throw new ESLFailStateException("Internal error, wrong esl type, should be DM");
        }
        // Every case except FLASH_LED_KEEP_ALIVE receives the cast label; that one is built from
        // the original pricerLabel reference.
        BroadcastPricerLabel bp = (BroadcastPricerLabel) pricerLabel;
        // Commands are returned straight from the switch, without IntentFactory.inject.
        switch (commandID) {
        case SNOOZE:
            return new SnoozeCommand(bp, commonServices);
        case SHOWINFO:
            return new ShowInfoCommand(bp, commonServices);
        case SHOWVIEW:
            return new ShowViewCommand(bp, commonServices);
        case SETBASEPAGE_BROADCAST:
            return new SetBasePageBroadcastCommand(bp, commonServices);
        case SHOW_VIEW_D2_DM:
            return new ShowViewD2DMCommand(bp, commonServices);
        case FLASH_LED_KEEP_ALIVE:
            return new FlashLedKeepAliveBroadcastCommand(pricerLabel, commonServices);
        default:
            log.debug("L44703 : {} Unsupported command {} for poster. Ignoring", pricerLabel.getBarcode(), commandID);
            throw new DoneProcessNextException("Unsupported command for poster", null);
        }

    }

    /**
     * IR-key labels reuse UnlinkCommandD1DM for the finding-linked unlink step, and both
     * actual-unlink variants share one command. No plRequest or itemService is taken, and nothing
     * is injected.
     */
    public static Command createIRKeyCommand(PLRequestType commandID, PricerLabel pricerLabel,
            CommonServices commonServices) throws DoneProcessNextException {
        switch (commandID) {
        case UNLINK_INIT_FINDING_LINKED:
            return new UnlinkCommandD1DM(pricerLabel, commonServices);
        case ROAMING:
            return new RoamingCommandIRKey(pricerLabel, commonServices);
        case LINK:
        case FORCED_UPDATE:
            return new LinkCommandIRKey(pricerLabel, commonServices);
        case UNLINK_ACTUAL_LINKED:
        case UNLINK_ACTUAL_NOT_LINKED_XXX:
            return new UnLinkCommandIRKey(pricerLabel, commonServices);
        default:
            log.debug("L65248 : {} Unsupported command {} for poster. Ignoring", pricerLabel.getBarcode(), commandID);
            throw new DoneProcessNextException("Unsupported command for poster", null);
        }
    }

    /**
     * Poster labels use one unlink command for both the init and the actual linked unlink step.
     * UNLINK_ACTUAL_NOT_LINKED_XXX is not listed, so it ends in DoneProcessNextException.
     */
    public static Command createPosterCommand(PLRequestType commandID, PricerLabel pricerLabel, PLRequest plRequest,
            ItemServiceInternal itemService, CommonServices commonServices) throws ESLFailStateException, DoneProcessNextException {
        Command command;
        switch (commandID) {
        case UNLINK_INIT_FINDING_LINKED:
        case UNLINK_ACTUAL_LINKED:
            command = new UnlinkCommandPoster(pricerLabel, commonServices);
            break;
        case LINK:
        case FORCED_UPDATE:
            command = new LinkCommandPoster(pricerLabel, commonServices);
            break;
        case UPDATE:
            command = new UpdateCommandPoster(pricerLabel, commonServices);
            break;
        default:
            log.debug("L67286 : {} Unsupported command {} for poster. Ignoring", pricerLabel.getBarcode(), commandID);
            throw new DoneProcessNextException("Unsupported command for poster", null);
        }

        // Injection runs only once a command has been chosen, because the default case has already
        // thrown.
        IntentFactory.inject(command, commandID, pricerLabel, plRequest, itemService, commonServices);
        return command;
    }

}
