/*
 * Builds the chain that upgrades a base station's TRX50 transceiver firmware when a hex file newer
 * than its reported TRX50 version exists, and reads the transceiver software id afterward on newer
 * models. When the chain ends, the listener clears the transceiver's need-upgrade flag. It then
 * boots old-model stations through the proxy singleton, or queues a TRX boot chain for the others.
 */
package se.tortevio.infrastructure.basestation.ir.commands;

import java.util.ArrayList;
import java.util.List;

import se.tortevio.basesupport.pojo.globalenum.BasestationState;
import se.tortevio.infrastructure.basestation.BasestationProxyImpl;
import se.tortevio.infrastructure.basestationframecommunication.FindNewFirmwareVersion;
import se.tortevio.infrastructure.basestationframecommunication.HexFileParser;
import se.tortevio.infrastructure.basestationframecommunication.TRX50FWFileFilter;
import se.tortevio.jpa.entity.infra.Basestation;

public class UpgradeTRXFirmwareChain extends BSCommandChain {

    final byte TRX50_MEM_ADDRESS = 0x10;

    public UpgradeTRXFirmwareChain(final Basestation bs) {
        super(bs, new CommandChainListener() {
            @Override
            public void chainDone() {
                 bs.getIRTransmissionEngine().setTrx50NeedUpgrade(false);
                 
                 if(bs.getType().isOldModel())
                     BasestationProxyImpl.getSingleton().bootBasestation(bs);
                 else 
                     bs.getIRTransmissionEngine().addBSCommand(new BsBootTRXCommandChain(bs, false));
             }
        });
        List<BSCommand> commands = new ArrayList<BSCommand>();
        // The state is set before the search, so it reads UPGRADE_FIRMWARE even when no newer file
        // is found.
        bs.getStateListener().update(BasestationState.UPGRADE_FIRMWARE);
        FindNewFirmwareVersion ffv = new FindNewFirmwareVersion(new TRX50FWFileFilter());
        String filePath = ffv.searchDistributionPackage(bs.getIRTransmissionEngine().getTRX50SwVersion());
        if (filePath != null) {
            HexFileParser hexFileParser = new HexFileParser(filePath, TRX50_MEM_ADDRESS);
            commands.add(new IRBsWriteMemFramesCmd(bs, hexFileParser, new TRXWriteMemFramesCmd()));
            commands.add(new IRBsRebootTrxCmd(bs, 5000));
            
            // Old models stop right after the first reboot, without the hardware-id and
            // software-id queries; when no file is found, they get only the software-id query.
            if(bs.getType().isOldModel()) {
                setCommands(commands);
                return;
            }
            
            commands.add(new IRBsRebootTrxCmd(bs, 5000));
            commands.add(new IRBsTrxGetRealHwIdCmd(bs));
        }
        commands.add(new IRBsTrxSwIdCmd(bs));
        setCommands(commands);
    }
}
