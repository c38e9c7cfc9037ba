/*
 * Every method declares RemoteException, as methods of an RMI Remote interface must. The calls
 * cover labels and links, items, infrastructure, global parameters, update status, reports,
 * posters, PRC files, print batches and backups. Results use the Serializable _4_7 classes of this
 * package, and range calls take a Limit_4_7 to page through large sets. Several write calls return
 * a String result instead of void.
 */
package se.tortevio.interfaces.public_4_7;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

/**
 * The public 4.7 API of the store server, served over RMI (names "pricer" and "pricer_4_7") and
 * as the SOAP web service /pricer_4_7. Failures reach the client as RemoteException; link calls
 * return the result code name instead.
 */
public interface PricerPublicAPI_4_7 extends Remote {

    boolean isAlive(int level) throws RemoteException;

    String link(String itemId, String barcode, LinkInformation_4_7 linkInfo) throws RemoteException;

    /**
     * linkPosition is boxed, so a caller may pass null.
     */
    String unlink(String barcode, String homeSubcellId, Integer linkPosition) throws RemoteException;

    String unlinkItem(String itemId, String homeSubcellId) throws RemoteException;

    List<BaseStationInfo_4_7> getAllBasestations() throws RemoteException;

    List<TransceiverInfo_4_7> getTransceivers(String basestationName) throws RemoteException;

    List<SubcellInfo_4_7> getAllSubcells() throws RemoteException;

    int getNoOfESLs(int subset) throws RemoteException;

    /**
     * Takes the same subset selector as getNoOfESLs, so the count can size the pages asked for
     * through Limit_4_7.
     */
    List<String> getESLs(Limit_4_7 limit, int subset) throws RemoteException;

    ESL_4_7 getESL(String barcode) throws RemoteException;

    SystemVersion_4_7 getSystemVersion() throws RemoteException;

    List<VersionEntry_4_7> getServerJarVersions() throws RemoteException;

    /**
     * page is a single byte, and updateTime is a boxed Long that may be null.
     */
    String postImage(String itemId, byte page, byte[] image, int resize, Long updateTime) throws RemoteException;

    List<ESL_4_7> getLinkedESLs(String itemId) throws RemoteException;

    int getTotalNumberOfItems() throws RemoteException;

    List<GlobalParameter_4_7> getGlobalParameters() throws RemoteException;

    /**
     * Takes a whole list, while setGlobalParameter below takes a single pair.
     */
    void setGlobalParameters(List<GlobalParameter_4_7> globalParametersPub) throws RemoteException;

    void setGlobalParameter(GlobalParameter_4_7 globalParameterPublic) throws RemoteException;

    /**
     * The three status calls select an UpdateStatus_4_7 by data file name, by file id, or as the
     * latest one.
     */
    UpdateStatus_4_7 getLastUpdateStatusByFileName(String dataFileName) throws RemoteException;

    UpdateStatus_4_7 getUpdateStatus(int fileID) throws RemoteException;

    UpdateStatus_4_7 getLastUpdateStatus() throws RemoteException;

    BasicServerStatus_4_7 getBasicServerStatus() throws RemoteException;

    List<String> getReportNames(boolean all) throws RemoteException;

    /**
     * Takes a report name of the kind listed by getReportNames.
     */
    String generateReportUsingDefaultLocale(String name) throws RemoteException;

    String deleteItem(String itemId) throws RemoteException;

    Item_4_7 getItem(String itemId) throws RemoteException;

    /**
     * Takes many item ids at once, unlike getItem, which takes one.
     */
    List<Item_4_7> getItems(List<String> itemIds) throws RemoteException;

    List<Item_4_7> getItemRange(Limit_4_7 limit) throws RemoteException;

    List<ItemESLLink_4_7> getAllLinks(Limit_4_7 limit) throws RemoteException;

    /**
     * Each ItemESLLinkList_4_7 result holds an item id together with its links.
     */
    List<ItemESLLinkList_4_7> getItemLinks(List<String> itemIds) throws RemoteException;

    void forceUpdateAll() throws RemoteException;

    void forceUpdate(Collection<String> barcodes) throws RemoteException;

    String updateItems(List<Item_4_7> pubItems) throws RemoteException;

    String updateEslProperties(List<ESL_4_7> pubEsls) throws RemoteException;

    List<ESLModel_4_7> getEslModels() throws RemoteException;

    List<Poster_4_7> getAllPosters() throws RemoteException;

    Poster_4_7 getPoster(String posterId) throws RemoteException;

    List<PosterItem_4_7> getPosterItems(String posterId) throws RemoteException;

    void setPosterItems(String posterId, List<PosterItem_4_7> items) throws RemoteException;

    PosterTemplateConfiguration_4_7 getPosterTemplateConfiguration(String templateName) throws RemoteException;

    List<PrcConfiguration_4_7> getPrcConfigurations() throws RemoteException;

    /**
     * Takes a whole configuration, while getPrcStatus and getPrcFile identify a PRC by name.
     */
    String generatePrc(PrcConfiguration_4_7 configuration) throws RemoteException;

    String getPrcStatus(String name) throws RemoteException;

    byte[] getPrcFile(String name) throws RemoteException;

    /**
     * Returns an int, the same type as the batchId taken by deletePrintBatch, printByBatchId and
     * getPrintBatch.
     */
    int savePrintBatch(PrintBatch_4_7 pubBatch) throws RemoteException;

    void deletePrintBatch(int batchId) throws RemoteException;

    void printByBatchId(int batchId, String printerName, String hostname) throws RemoteException;

    /**
     * Takes the batch itself, so printing does not need a saved batch id.
     */
    void print(PrintBatch_4_7 pubBatch, String printerName, String hostname) throws RemoteException;

    PrintBatch_4_7 getPrintBatch(int batchId) throws RemoteException;

    List<PrintBatch_4_7> getAllPrintBatches() throws RemoteException;

    List<String> getAllPrinters() throws RemoteException;

    /**
     * Two flags choose whether items and links go into the backup; the status and the backup bytes
     * are read by separate calls.
     */
    boolean createPfiBackup(boolean includeItems, boolean includeLinks) throws RemoteException;

    String getPfiBackupStatus() throws RemoteException;

    void refreshAllLabels() throws RemoteException;

    void refreshLabels(Collection<String> barcodes) throws RemoteException;

    void refreshLinkedLabels(Collection<String> items) throws RemoteException;

    byte[] getPfiBackup() throws RemoteException;

    List<PropertyId_4_7> getAllEslPropertyIds() throws RemoteException;

    List<PropertyId_4_7> getAllItemPropertyIds() throws RemoteException;

}
