/*
 * Declares every remote operation of the 5.0 API as a java.rmi.Remote interface. Each method
 * therefore throws RemoteException on transport failure and passes its arguments and results by
 * Java serialization, which is why every bean in this package is Serializable. Boxed returns such
 * as Boolean and Integer leave room for a null result beside the String result codes. Link calls
 * return a LinkStatus_5_0 that getLinkStatus takes back, and bulk reads take Limit_5_0 or Page_5_0
 * ranges. Changing any signature changes the remote contract for every client built against it.
 */
package se.tortevio.interfaces.public_5_0;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The public 5.0 API of the store server. Over RMI a client reaches it through
 * PricerPublicApiConnector_5_0 after logging in; over SOAP through /pricer_5_0. Most methods return
 * null on failure and store an error code that getLastError returns (and clears).
 */
public interface PricerPublicAPI_5_0 extends Remote {

    SystemVersion_5_0 getSystemVersion() throws RemoteException;

    List<VersionEntry_5_0> getServerJarVersions() throws RemoteException;

    /**
     * imageData travels whole in one call, so the full image is serialized with the request.
     * posterUid is boxed, so null can be passed.
     */
    String postImage(String filename, byte posterOption, byte[] imageData, int width, Long posterUid) throws RemoteException;

    List<ESL_5_0> getLinkedESLs(String itemstoreid) throws RemoteException;

    Boolean isAlive(int displayId) throws RemoteException;

    /**
     * The LinkStatus_5_0 returned here is what a caller later hands whole to getLinkStatus.
     */
    LinkStatus_5_0 link(String itemId, String eslDirectoryId, LinkInformation_5_0 linkInformation) throws RemoteException;

    /**
     * linkId is a boxed Integer, so null can be passed; unlinkItem takes no link id at all.
     */
    LinkStatus_5_0 unlink(String itemId, String eslId, Integer linkId) throws RemoteException;

    LinkStatus_5_0 unlinkItem(String itemId, String eslId) throws RemoteException;

    /**
     * Takes the status object, not a bare id, so a client can pass back exactly what link, unlink
     * or unlinkItem returned.
     */
    LinkStatus_5_0 getLinkStatus(LinkStatus_5_0 status) throws RemoteException;

    List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException;

    List<TransceiverInfo_5_0> getTransceivers(String transceiverId) throws RemoteException;

    List<SubcellInfo_5_0> getAllSubcells() throws RemoteException;

    /**
     * Returns a boxed Integer, so a null failure result can be told apart from a count of zero.
     */
    Integer getNoOfESLs(int noInput) throws RemoteException;

    List<String> getESLs(Limit_5_0 range, int noInput) throws RemoteException;

    ESL_5_0 getESL(String eslId) throws RemoteException;

    Integer getTotalNumberOfItems() throws RemoteException;

    /**
     * If this returns null, unboxing it for the int printBatchId of deletePrintBatch,
     * printByBatchId or getPrintBatch throws NullPointerException.
     */
    Integer savePrintBatch(PrintBatch_5_0 batch) throws RemoteException;

    String deletePrintBatch(int printBatchId) throws RemoteException;

    String printByBatchId(int printBatchId, String printerID, String templateName) throws RemoteException;

    /**
     * Takes the batch object itself, while printByBatchId takes the int id of a batch.
     */
    String print(PrintBatch_5_0 batch, String printerId, String templateName) throws RemoteException;

    PrintBatch_5_0 getPrintBatch(int printBatchId) throws RemoteException;

    List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException;

    List<String> getAllPrinters() throws RemoteException;

    List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException;

    String setGlobalParameters(List<GlobalParameter_5_0> globalParameters) throws RemoteException;

    String setGlobalParameter(GlobalParameter_5_0 globalParameter) throws RemoteException;

    UpdateStatus_5_0 getLastUpdateStatusByFileName(String fileName) throws RemoteException;

    UpdateStatus_5_0 getUpdateStatus(int input) throws RemoteException;

    UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException;

    BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException;

    List<String> getReportNames(boolean includeWebReports) throws RemoteException;

    String generateReportUsingDefaultLocale(String reportName) throws RemoteException;

    String deleteItem(String itemId) throws RemoteException;

    Item_5_0 getItem(String itemId) throws RemoteException;

    List<Item_5_0> getItems(List<String> itemIds) throws RemoteException;

    List<Item_5_0> getItemRange(Limit_5_0 range) throws RemoteException;

    List<ItemESLLink_5_0> getAllLinks(Limit_5_0 range) throws RemoteException;

    List<ItemESLLinkList_5_0> getItemLinks(List<String> itemIds) throws RemoteException;

    String forceUpdateAll() throws RemoteException;

    String forceUpdate(Collection<String> eslIds) throws RemoteException;

    String refreshAllLabels() throws RemoteException;

    String refreshLabels(Collection<String> displayIds) throws RemoteException;

    String refreshLinkedLabels(Collection<String> eslIds) throws RemoteException;

    String updateItems(List<Item_5_0> items) throws RemoteException;

    String updateEslProperties(List<ESL_5_0> esls) throws RemoteException;

    String updateLinkProperties(List<ESL_5_0> esls) throws RemoteException;

    List<ESLModel_5_0> getEslModels() throws RemoteException;

    List<Poster_5_0> getAllPosters() throws RemoteException;

    Poster_5_0 getPoster(String posterId) throws RemoteException;

    List<PosterItem_5_0> getPosterItems(String posterId) throws RemoteException;

    String setPosterItems(String posterId, List<PosterItem_5_0> posterItems) throws RemoteException;

    PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(String templateId) throws RemoteException;

    List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException;

    String generatePrc(PrcConfiguration_5_0 prcConfiguration) throws RemoteException;

    String getPrcStatus(String fileName) throws RemoteException;

    /**
     * The file content comes back as one byte array, so the whole file is serialized in a single
     * response; getPfiBackup works the same way.
     */
    byte[] getPrcFile(String fileName) throws RemoteException;

    Boolean createPfiBackup(boolean includeAccessPoints, boolean includeIBS) throws RemoteException;

    String getPfiBackupStatus() throws RemoteException;

    byte[] getPfiBackup() throws RemoteException;

    List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException;

    List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException;

    List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException;

    /**
     * Takes both a Page_5_0, which has its own size, and a separate pickListsPerPage count.
     */
    List<PickList_5_0> getPickLists(Page_5_0 page, int pickListsPerPage) throws RemoteException;

    PickList_5_0 getPickList(String startItemId) throws RemoteException;

    PickList_5_0 createPickList(String pickListName, Date creationDate, String message, List<PickListItem_5_0> pickListItems) throws RemoteException;

    String removePickList(long pickListId) throws RemoteException;

    /**
     * As with getPickLists, both a page and a separate per-page count are passed.
     */
    List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page, int taskListsPerPage) throws RemoteException;

    TaskToLightList_5_0 getTaskToLightList(long taskToLightListId) throws RemoteException;

    /**
     * Label ids and tasks come as separate lists; the tasks are the same TaskToLightListTask_5_0
     * beans later found in TaskToLightList_5_0.tasks.
     */
    TaskToLightList_5_0 createTaskToLightList(String taskToLightListName, String message, List<String> eslIds, List<TaskToLightListTask_5_0> taskToLightListTasks) throws RemoteException;

    String removeTaskToLightList(long taskToLightListId) throws RemoteException;

    /**
     * color is a plain int, and result and flashMode are flags; flashLedOff takes the same eslId
     * and result flag.
     */
    String flashLedOn(String eslId, int color, boolean result, boolean flashMode) throws RemoteException;

    String flashLedOff(String eslId, boolean result) throws RemoteException;

    /**
     * Call it right after the failing call and on the same session object, because reading the
     * stored code clears it.
     */
    String getLastError() throws RemoteException;

}
