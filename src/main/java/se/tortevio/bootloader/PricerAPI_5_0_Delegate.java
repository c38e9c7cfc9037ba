/*
 * Exposes a PricerPublicAPI_5_0 implementation as an RMI remote object. Every call is forwarded to
 * the wrapped server with the same arguments in the same order, and the server's result is
 * returned unchanged. Construction exports the object through UnicastRemoteObject, so it can take
 * remote calls once the constructor returns. The only state is the final server reference, and
 * nothing is validated, cached or translated here. Null arguments, empty lists and out-of-range
 * ids reach the server exactly as sent, and any exception the server throws propagates to the
 * remote caller.
 */
package se.tortevio.bootloader;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import se.tortevio.interfaces.public_5_0.BaseStationInfo_5_0;
import se.tortevio.interfaces.public_5_0.BasicServerStatus_5_0;
import se.tortevio.interfaces.public_5_0.ESLModel_5_0;
import se.tortevio.interfaces.public_5_0.ESL_5_0;
import se.tortevio.interfaces.public_5_0.GlobalParameter_5_0;
import se.tortevio.interfaces.public_5_0.ItemESLLinkList_5_0;
import se.tortevio.interfaces.public_5_0.ItemESLLink_5_0;
import se.tortevio.interfaces.public_5_0.Item_5_0;
import se.tortevio.interfaces.public_5_0.Limit_5_0;
import se.tortevio.interfaces.public_5_0.LinkInformation_5_0;
import se.tortevio.interfaces.public_5_0.LinkStatus_5_0;
import se.tortevio.interfaces.public_5_0.Page_5_0;
import se.tortevio.interfaces.public_5_0.PickListItem_5_0;
import se.tortevio.interfaces.public_5_0.PickList_5_0;
import se.tortevio.interfaces.public_5_0.PosterItem_5_0;
import se.tortevio.interfaces.public_5_0.PosterTemplateConfiguration_5_0;
import se.tortevio.interfaces.public_5_0.Poster_5_0;
import se.tortevio.interfaces.public_5_0.PrcConfiguration_5_0;
import se.tortevio.interfaces.public_5_0.PricerPublicAPI_5_0;
import se.tortevio.interfaces.public_5_0.PrintBatch_5_0;
import se.tortevio.interfaces.public_5_0.PropertyId_5_0;
import se.tortevio.interfaces.public_5_0.SubcellInfo_5_0;
import se.tortevio.interfaces.public_5_0.SystemVersion_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightListTask_5_0;
import se.tortevio.interfaces.public_5_0.TaskToLightList_5_0;
import se.tortevio.interfaces.public_5_0.TransceiverInfo_5_0;
import se.tortevio.interfaces.public_5_0.UpdateStatus_5_0;
import se.tortevio.interfaces.public_5_0.VersionEntry_5_0;

/**
 * Extending UnicastRemoteObject makes instances remote objects. RMI clients therefore receive a
 * stub for this object rather than a serialized copy, and each call runs here before reaching the
 * wrapped server.
 */
public class PricerAPI_5_0_Delegate extends UnicastRemoteObject implements PricerPublicAPI_5_0, Remote {

    /**
     * Fixed serialization id, needed because UnicastRemoteObject inherits Serializable through
     * RemoteObject.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The single target of all forwarding. It is set once in the constructor and never replaced,
     * so every call on this instance reaches the same server object. A null reference is stored as
     * given, and any method would then fail with a NullPointerException on its first call.
     */
    private final PricerPublicAPI_5_0 server;

    /**
     * The object is exported by the superclass constructor before the server reference is stored.
     * If export fails, the RemoteException leaves the constructor and no delegate is created.
     */
    public PricerAPI_5_0_Delegate(PricerPublicAPI_5_0 server) throws RemoteException {
        // The no-argument UnicastRemoteObject constructor exports on an anonymous port, so the
        // port is chosen at runtime rather than configured here.
        super();
        this.server = server;
    }

    @Override
    public SystemVersion_5_0 getSystemVersion() throws RemoteException {
        return server.getSystemVersion();
    }

    @Override
    public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException {
        return server.getServerJarVersions();
    }

    /**
     * The image bytes go to the server with no size check here. imageVersion is a boxed Long, so a
     * null from the caller reaches the server as null.
     */
    @Override
    public String postImage(String fileName, byte imageType, byte[] data, int versionId, Long imageVersion) throws RemoteException {
        return server.postImage(fileName, imageType, data, versionId, imageVersion);
    }

    @Override
    public List<ESL_5_0> getLinkedESLs(String itemId) throws RemoteException {
        return server.getLinkedESLs(itemId);
    }

    /**
     * The dummy value is passed through untouched. The answer comes from the wrapped server, not
     * from this object, so a successful reply means both the RMI export and the server call
     * worked.
     */
    @Override
    public Boolean isAlive(int dummy) throws RemoteException {
        return server.isAlive(dummy);
    }

    /**
     * The LinkInformation_5_0 argument is forwarded unchanged along with both ids. The returned
     * status is whatever object the server produced.
     */
    @Override
    public LinkStatus_5_0 link(String eslId, String itemId, LinkInformation_5_0 implink) throws RemoteException {
        return server.link(eslId, itemId, implink);
    }

    /**
     * linkId is a boxed Integer, so null is legal at this layer and is handed to the server as
     * null. unlinkItem below takes no link id at all.
     */
    @Override
    public LinkStatus_5_0 unlink(String eslId, String itemId, Integer linkId) throws RemoteException {
        return server.unlink(eslId, itemId, linkId);
    }

    @Override
    public LinkStatus_5_0 unlinkItem(String eslId, String itemId) throws RemoteException {
        return server.unlinkItem(eslId, itemId);
    }

    /**
     * Takes a status object and returns one. Any fields the server reads from the argument must
     * already be filled in by the caller, because nothing is set here.
     */
    @Override
    public LinkStatus_5_0 getLinkStatus(LinkStatus_5_0 status) throws RemoteException {
        return server.getLinkStatus(status);
    }

    @Override
    public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException {
        return server.getAllBasestations();
    }

    @Override
    public List<TransceiverInfo_5_0> getTransceivers(String baseStationId) throws RemoteException {
        return server.getTransceivers(baseStationId);
    }

    @Override
    public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException {
        return server.getAllSubcells();
    }

    /**
     * The subcell id is not range-checked here. The boxed Integer result is passed back as is,
     * including null if the server returns null.
     */
    @Override
    public Integer getNoOfESLs(int subcellId) throws RemoteException {
        return server.getNoOfESLs(subcellId);
    }

    /**
     * Both the Limit_5_0 starting point and maxCount reach the server unchanged. A zero or
     * negative maxCount is not rejected at this layer.
     */
    @Override
    public List<String> getESLs(Limit_5_0 fromIndex, int maxCount) throws RemoteException {
        return server.getESLs(fromIndex, maxCount);
    }

    @Override
    public ESL_5_0 getESL(String eslMacAddr) throws RemoteException {
        return server.getESL(eslMacAddr);
    }

    @Override
    public Integer getTotalNumberOfItems() throws RemoteException {
        return server.getTotalNumberOfItems();
    }

    @Override
    public Integer savePrintBatch(PrintBatch_5_0 printBatch) throws RemoteException {
        return server.savePrintBatch(printBatch);
    }

    @Override
    public String deletePrintBatch(int printBatchId) throws RemoteException {
        return server.deletePrintBatch(printBatchId);
    }

    /**
     * Names a stored batch by id, whereas print below takes the batch object itself. Both forward
     * printerId and reportId untouched.
     */
    @Override
    public String printByBatchId(int printBatchId, String printerId, String reportId) throws RemoteException {
        return server.printByBatchId(printBatchId, printerId, reportId);
    }

    @Override
    public String print(PrintBatch_5_0 printBatch, String printerId, String reportId) throws RemoteException {
        return server.print(printBatch, printerId, reportId);
    }

    @Override
    public PrintBatch_5_0 getPrintBatch(int printBatchId) throws RemoteException {
        return server.getPrintBatch(printBatchId);
    }

    @Override
    public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException {
        return server.getAllPrintBatches();
    }

    @Override
    public List<String> getAllPrinters() throws RemoteException {
        return server.getAllPrinters();
    }

    @Override
    public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException {
        return server.getGlobalParameters();
    }

    /**
     * Both this bulk setter and the single-parameter setter below go straight to their server
     * counterparts. An empty list is forwarded rather than short-circuited here.
     */
    @Override
    public String setGlobalParameters(List<GlobalParameter_5_0> globalParameters) throws RemoteException {
        return server.setGlobalParameters(globalParameters);
    }

    @Override
    public String setGlobalParameter(GlobalParameter_5_0 parameter) throws RemoteException {
        return server.setGlobalParameter(parameter);
    }

    /**
     * The three update-status lookups, by file name, by id and latest, each map to their own
     * server method. None of them falls back to another when the server returns null.
     */
    @Override
    public UpdateStatus_5_0 getLastUpdateStatusByFileName(String updateFileName) throws RemoteException {
        return server.getLastUpdateStatusByFileName(updateFileName);
    }

    @Override
    public UpdateStatus_5_0 getUpdateStatus(int statusId) throws RemoteException {
        return server.getUpdateStatus(statusId);
    }

    @Override
    public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException {
        return server.getLastUpdateStatus();
    }

    @Override
    public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException {
        return server.getBasicServerStatus();
    }

    /**
     * The boolean flag is forwarded with no interpretation at this layer.
     */
    @Override
    public List<String> getReportNames(boolean b) throws RemoteException {
        return server.getReportNames(b);
    }

    @Override
    public String generateReportUsingDefaultLocale(String reportName) throws RemoteException {
        return server.generateReportUsingDefaultLocale(reportName);
    }

    @Override
    public String deleteItem(String itemId) throws RemoteException {
        return server.deleteItem(itemId);
    }

    @Override
    public Item_5_0 getItem(String itemId) throws RemoteException {
        return server.getItem(itemId);
    }

    /**
     * The id list is passed as a whole, so null entries or duplicate ids are left for the server
     * to handle.
     */
    @Override
    public List<Item_5_0> getItems(List<String> itemIds) throws RemoteException {
        return server.getItems(itemIds);
    }

    @Override
    public List<Item_5_0> getItemRange(Limit_5_0 limit) throws RemoteException {
        return server.getItemRange(limit);
    }

    @Override
    public List<ItemESLLink_5_0> getAllLinks(Limit_5_0 limit) throws RemoteException {
        return server.getAllLinks(limit);
    }

    @Override
    public List<ItemESLLinkList_5_0> getItemLinks(List<String> itemIds) throws RemoteException {
        return server.getItemLinks(itemIds);
    }

    @Override
    public String forceUpdateAll() throws RemoteException {
        return server.forceUpdateAll();
    }

    /**
     * Unlike forceUpdateAll above, this takes an explicit collection of ESL ids. An empty
     * collection is still forwarded as one server call.
     */
    @Override
    public String forceUpdate(Collection<String> eslIds) throws RemoteException {
        return server.forceUpdate(eslIds);
    }

    @Override
    public String refreshAllLabels() throws RemoteException {
        return server.refreshAllLabels();
    }

    @Override
    public String refreshLabels(Collection<String> eslIds) throws RemoteException {
        return server.refreshLabels(eslIds);
    }

    /**
     * Takes item ids rather than ESL ids, unlike refreshLabels above. Resolving items to their
     * linked labels is done by the server.
     */
    @Override
    public String refreshLinkedLabels(Collection<String> itemIds) throws RemoteException {
        return server.refreshLinkedLabels(itemIds);
    }

    @Override
    public String updateItems(List<Item_5_0> items) throws RemoteException {
        return server.updateItems(items);
    }

    @Override
    public String updateEslProperties(List<ESL_5_0> esls) throws RemoteException {
        return server.updateEslProperties(esls);
    }

    /**
     * Takes the same ESL_5_0 list type as updateEslProperties. Which properties are applied is
     * decided by the server method called, not by the argument.
     */
    @Override
    public String updateLinkProperties(List<ESL_5_0> esls) throws RemoteException {
        return server.updateLinkProperties(esls);
    }

    @Override
    public List<ESLModel_5_0> getEslModels() throws RemoteException {
        return server.getEslModels();
    }


    @Override
    public List<Poster_5_0> getAllPosters() throws RemoteException {
        return server.getAllPosters();
    }

    @Override
    public Poster_5_0 getPoster(String posterCode) throws RemoteException {
        return server.getPoster(posterCode);
    }

    @Override
    public List<PosterItem_5_0> getPosterItems(String posterCode) throws RemoteException {
        return server.getPosterItems(posterCode);
    }

    @Override
    public String setPosterItems(String posterCode, List<PosterItem_5_0> posterItems) throws RemoteException {
        return server.setPosterItems(posterCode, posterItems);
    }

    @Override
    public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(String posterCode) throws RemoteException {
        return server.getPosterTemplateConfiguration(posterCode);
    }

    @Override
    public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException {
        return server.getPrcConfigurations();
    }

    @Override
    public String generatePrc(PrcConfiguration_5_0 configuration) throws RemoteException {
        return server.generatePrc(configuration);
    }

    /**
     * generatePrc, getPrcStatus and getPrcFile each forward independently. This class neither
     * remembers generated file names nor enforces calling them in order.
     */
    @Override
    public String getPrcStatus(String fileName) throws RemoteException {
        return server.getPrcStatus(fileName);
    }

    /**
     * The whole file comes back as one byte array in a single reply, so memory use on both ends
     * grows with the file size.
     */
    @Override
    public byte[] getPrcFile(String fileName) throws RemoteException {
        return server.getPrcFile(fileName);
    }


    /**
     * The two flags go to the server unchanged. Status and the finished backup are fetched through
     * the separate calls below, with no ordering kept here.
     */
    @Override
    public Boolean createPfiBackup(boolean includeTemplateThumbnails, boolean compress) throws RemoteException {
        return server.createPfiBackup(includeTemplateThumbnails, compress);
    }

    @Override
    public String getPfiBackupStatus() throws RemoteException {
        return server.getPfiBackupStatus();
    }

    @Override
    public byte[] getPfiBackup() throws RemoteException {
        return server.getPfiBackup();
    }

    @Override
    public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException {
        return server.getAllEslPropertyIds();
    }

    @Override
    public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException {
        return server.getAllLinkPropertyIds();
    }

    @Override
    public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException {
        return server.getAllItemPropertyIds();
    }

    /**
     * Page position and maxCount pass through unvalidated, as in the other paged calls.
     */
    @Override
    public List<PickList_5_0> getPickLists(Page_5_0 page, int maxCount) throws RemoteException {
        return server.getPickLists(page, maxCount);
    }

    @Override
    public PickList_5_0 getPickList(String clientPickListId) throws RemoteException {
        return server.getPickList(clientPickListId);
    }

    /**
     * expirationDate and the item list may be null at this layer, because no check is made before
     * forwarding.
     */
    @Override
    public PickList_5_0 createPickList(String clientPickListId, Date expirationDate, String description, List<PickListItem_5_0> items) throws RemoteException {
        return server.createPickList(clientPickListId, expirationDate, description, items);
    }

    /**
     * Removal takes a numeric id, while getPickList above looks lists up by the client's string
     * id. A caller holding only the client id must first fetch the list.
     */
    @Override
    public String removePickList(long pickListId) throws RemoteException {
        return server.removePickList(pickListId);
    }

    @Override
    public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page, int maxCount) throws RemoteException {
        return server.getTaskToLightLists(page, maxCount);
    }

    @Override
    public TaskToLightList_5_0 getTaskToLightList(long taskToLightListId) throws RemoteException {
        return server.getTaskToLightList(taskToLightListId);
    }

    /**
     * The ESL address list and the task list are forwarded as separate arguments. Any pairing
     * between them is left to the server.
     */
    @Override
    public TaskToLightList_5_0 createTaskToLightList(String name, String description,
                                                      List<String> eslMacAddresses,
                                                      List<TaskToLightListTask_5_0> tasks) throws RemoteException {
        return server.createTaskToLightList(name, description, eslMacAddresses, tasks);
    }

    @Override
    public String removeTaskToLightList(long taskToLightListId) throws RemoteException {
        return server.removeTaskToLightList(taskToLightListId);
    }

    /**
     * patternMode is forwarded without a range check, together with the LED and resume flags.
     */
    @Override
    public String flashLedOn(String eslMacAddr, int patternMode, boolean blueLed, boolean resumeDisplay)
            throws RemoteException {
        return server.flashLedOn(eslMacAddr, patternMode, blueLed, resumeDisplay);
    }

    @Override
    public String flashLedOff(String eslMacAddr, boolean resumeDisplay) throws RemoteException {
        return server.flashLedOff(eslMacAddr, resumeDisplay);
    }

    /**
     * Returns the wrapped server's last error. This delegate records no errors itself, so failures
     * in the RMI transport alone do not show up here.
     */
    @Override
    public String getLastError() throws RemoteException {
        return server.getLastError();
    }

}
