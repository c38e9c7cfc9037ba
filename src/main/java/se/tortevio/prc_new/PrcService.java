/*
 * Contract for creating PRC archives, synchronously or asynchronously, for listing, saving and
 * deleting stored PRC configurations by type, and for reading creation history.
 * AUTO_STARTED_PRC_FILE names a fixed autostart.prc in the data folder.
 */
package se.tortevio.prc_new;

import java.io.File;
import java.rmi.RemoteException;
import java.util.List;

import se.tortevio.basesupport.pojo.prc.PrcHistory;
import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;
import se.tortevio.basesupport.util.R3ServerFileUtil;

public interface PrcService {

    File AUTO_STARTED_PRC_FILE = R3ServerFileUtil.getFile(R3ServerFileUtil.R3Folder.DATA, "autostart.prc");

    File generatePrc(PricerPrcConfiguration config, boolean asynchronous);

    List<String> getCustomTables();

    List<PricerPrcConfiguration> getPrcConfigurations(PricerPrcConfiguration.PrcType type) throws RemoteException;

    void savePrcConfiguration(PricerPrcConfiguration config) throws RemoteException;

    void deletePrcConfiguration(PricerPrcConfiguration config) throws RemoteException;

    List<PrcHistory> getHistory();
}
