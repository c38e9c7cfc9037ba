/*
 * Extends PrcService with the operations PrcServiceImpl offers to in-process callers: installing a
 * package, fetching generated files and their status, running a backup, and reading or writing
 * serialized configurations from files or streams.
 */
package se.tortevio.prc_new;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;

import se.tortevio.basesupport.pojo.prc.PricerPrcConfiguration;

public interface PrcServiceInternal extends PrcService {

    boolean install(String prcPath);
    byte[] getPrcFile(String name) throws RemoteException;
    /**
     * Both getStatus overloads find the tracked creator by file name only.
     */
    PrcServiceImpl.Status getStatus(String prcFileName);
    PrcServiceImpl.Status getStatus(File prcFile);

    boolean systemBackup(PricerPrcConfiguration config);

    void savePrcConfiguration(PricerPrcConfiguration config, OutputStream os);
    PricerPrcConfiguration getPricerPrcConfiguration(File file);
    PricerPrcConfiguration getPricerPrcConfiguration(InputStream is);
    PricerPrcConfiguration getPrcConfiguration(String name);

}
