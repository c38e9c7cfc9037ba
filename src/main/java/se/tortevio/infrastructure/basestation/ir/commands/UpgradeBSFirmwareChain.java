/*
 * Builds the command list for one base station's chain, preferring a firmware upgrade when a newer
 * image exists. For E32 stations, a newer zip package yields commands that erase and send the
 * kernel and RAM images, followed by an environment switch. For E3 stations, a newer hex file
 * yields one memory-write command. Either upgrade path sets the station state to UPGRADE_FIRMWARE
 * and arms the listener, so the station is booted through the proxy singleton once the chain
 * finishes. Without upgrade commands, the chain instead scans transceivers and reads status.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.basesupport.pojo.infrastructure.BasestationTypes;
import se.tortevio.infrastructure.basestation.BasestationProxyImpl;
import se.tortevio.infrastructure.basestationframecommunication.E32FWImageFileFilter;
import se.tortevio.infrastructure.basestationframecommunication.E3FWFileFilter;
import se.tortevio.infrastructure.basestationframecommunication.FindNewFirmwareVersion;
import se.tortevio.infrastructure.basestationframecommunication.FirmwareDistributionPackage;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.jpa.entity.infra.Basestation;

public class UpgradeBSFirmwareChain extends BSCommandChain {

    private static final Logger log = LogManager.getLogger(UpgradeBSFirmwareChain.class);

    // Reboots the base station when the chain is done, if an upgrade was scheduled
    class BsListener implements CommandChainListener {

        /**
         * Set to true only by the constructor, after upgrade commands are queued; while it stays
         * false, chainDone does nothing.
         */
        private boolean rebootFlag = false;

        @Override
        public void chainDone() {
            if (rebootFlag)
                BasestationProxyImpl.getSingleton().bootBasestation(bs);
        }

        public void setRebootFlag(boolean rebootFlag) {
            this.rebootFlag = rebootFlag;
        }
    }

    BsListener bsListener = null;

    public UpgradeBSFirmwareChain(final Basestation basestation) {
        super(basestation);
        bsListener = new BsListener();
        setListener(bsListener);
        List<BSCommand> commands = new ArrayList<BSCommand>();
        if (bs.getType().getBsType() == BasestationTypes.E32) {
            FindNewFirmwareVersion ffv = new FindNewFirmwareVersion(new E32FWImageFileFilter());
            String pack = null;
            // A null software id skips the search, so pack stays null and the fallback commands
            // are used.
            if (basestation.getSoftwareId() != null)
                pack = ffv.searchDistributionPackage(basestation.getSoftwareId());
            if (pack != null) {
                basestation.getStateListener().update(BasestationState.UPGRADE_FIRMWARE);
                try {
                    FirmwareDistributionPackage fdpack = FirmwareDistributionPackage.getDistributionPackage(pack);
                    // Each image is erased before its bytes are sent, kernel first and then RAM.
                    // The send commands get streams opened from the zip here, so an IOException
                    // from either getter lands in the catch below.
                    commands.add(new IRBsWriteImageCmd(basestation, fdpack, IRBsWriteImageCmd.ImageID.ID_KERNAL)); /* erase kernal */
                    commands.add(new IRBsSendPacketCmd(basestation, fdpack.getKernalMemoryImage(), IRBsWriteImageCmd.ImageID.ID_KERNAL)); /*send kernal firmware*/
                    commands.add(new IRBsWriteImageCmd(basestation, fdpack, IRBsWriteImageCmd.ImageID.ID_RAM)); /* erase Ram */
                    commands.add(new IRBsSendPacketCmd(basestation, fdpack.getRamMemoryImage(), IRBsWriteImageCmd.ImageID.ID_RAM)); /*send Ram firmware*/
                    commands.add(new IRBsSwitchEnvironmentCmd(basestation));/*Reset and switch environment */
                    bsListener.setRebootFlag(true);
                } catch (IOException e) {
                    log.error("E14261 : " + basestation.getBasestationAddress() + "problem in preapering upgrade frames ", e);
                    // Clearing drops any commands already added, so the fallback list replaces a
                    // partial upgrade. The reboot flag stays false because the exception skips the
                    // line that arms it, although the state was already set to UPGRADE_FIRMWARE.
                    commands.clear();
                }
            }
        } else if (bs.getType().getBsType() == BasestationTypes.E3) {
            FindNewFirmwareVersion ffv = new FindNewFirmwareVersion(new E3FWFileFilter());
            String filePath = ffv.searchDistributionPackage(basestation.getSoftwareId());
            if (filePath != null) {
                basestation.getStateListener().update(BasestationState.UPGRADE_FIRMWARE);
                final byte E3_MEM_ADDRESS = 0x11;
                HexFileParser hexFileParser = new HexFileParser(filePath, E3_MEM_ADDRESS);
                commands.add(new IRBsWriteMemFramesCmd(basestation, hexFileParser, new BSWriteMemFrameCmd()));
                // reboot when the chain is done
                bsListener.setRebootFlag(true);
            }
        }
        // Reached with an empty list when no newer firmware was found, the package failed to load,
        // or the type is neither E32 nor E3. The name query is added only for stations of unknown
        // type that are not old models.
        if (commands.size() == 0) {
            if (basestation.getType().getBsType() == BasestationTypes.UNKNOWN && !basestation.getType().isOldModel())
                commands.add(new IRBsGetName(basestation));
            commands.add(new IRBsTrxScanCmd(basestation));
            commands.add(new IRBsStatusCmd(basestation));
        }
        setCommands(commands);
    }
}
