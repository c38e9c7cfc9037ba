/*
 * Publishes the 4.7 public API as a SOAP service in document/literal wrapped style under the
 * public_4_7 namespace. Every operation forwards its arguments unchanged to the wrapped api, and
 * its result or exception comes back unchanged, so all validation and conversion live in that
 * delegate. The only state is the api reference set at construction. Nothing here caches, copies
 * or synchronizes, so thread safety rests entirely on the delegate.
 */
package se.tortevio.interfaces.ws;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;

import se.tortevio.interfaces.public_4_7.BaseStationInfo_4_7;
import se.tortevio.interfaces.public_4_7.BasicServerStatus_4_7;
import se.tortevio.interfaces.public_4_7.ESLModel_4_7;
import se.tortevio.interfaces.public_4_7.ESL_4_7;
import se.tortevio.interfaces.public_4_7.GlobalParameter_4_7;
import se.tortevio.interfaces.public_4_7.ItemESLLinkList_4_7;
import se.tortevio.interfaces.public_4_7.ItemESLLink_4_7;
import se.tortevio.interfaces.public_4_7.Item_4_7;
import se.tortevio.interfaces.public_4_7.Limit_4_7;
import se.tortevio.interfaces.public_4_7.LinkInformation_4_7;
import se.tortevio.interfaces.public_4_7.PosterItem_4_7;
import se.tortevio.interfaces.public_4_7.PosterTemplateConfiguration_4_7;
import se.tortevio.interfaces.public_4_7.Poster_4_7;
import se.tortevio.interfaces.public_4_7.PrcConfiguration_4_7;
import se.tortevio.interfaces.public_4_7.PricerPublicAPI_4_7;
import se.tortevio.interfaces.public_4_7.PrintBatch_4_7;
import se.tortevio.interfaces.public_4_7.PropertyId_4_7;
import se.tortevio.interfaces.public_4_7.SubcellInfo_4_7;
import se.tortevio.interfaces.public_4_7.SystemVersion_4_7;
import se.tortevio.interfaces.public_4_7.TransceiverInfo_4_7;
import se.tortevio.interfaces.public_4_7.UpdateStatus_4_7;
import se.tortevio.interfaces.public_4_7.VersionEntry_4_7;

/**
 * Web service interface that delegates every call to a {@link PricerPublicAPI_4_7} implementation.
 * @see PricerPublicAPI_4_7
 */
@WebService(name = "PricerPublicAPI_4_7", 
serviceName = "PricerPublicAPI_4_7", 
targetNamespace = "http://public_4_7.interface.tortevio.se/")
@SOAPBinding(style = SOAPBinding.Style.DOCUMENT, use = SOAPBinding.Use.LITERAL, parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class PricerPublicAPIWsImpl_4_7 implements PricerPublicAPI_4_7 {

    /**
     * The single delegate that receives every call; it is not final, but nothing in this class
     * reassigns it after construction.
     */
    private PricerPublicAPI_4_7 api;
        
    /**
     * Leaves api null and there is no setter, so every web method called on an instance built this
     * way throws NullPointerException.
     */
    public PricerPublicAPIWsImpl_4_7() {
    }
    
    /**
     * The constructor for a working service; api is stored by reference, so the delegate is shared
     * with whoever else holds it.
     */
    public PricerPublicAPIWsImpl_4_7(PricerPublicAPI_4_7 api) {
        this.api = api;
    }

    /**
     * Returns whatever the delegate reports, null included, with no mapping of its own.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public SystemVersion_4_7 getSystemVersion() throws RemoteException {
        return api.getSystemVersion();
    }

    /**
     * The delegate's list is marshalled as repeated return elements, so an empty list produces
     * none.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<VersionEntry_4_7> getServerJarVersions() throws RemoteException {
        return api.getServerJarVersions();
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public String postImage(String itemId, byte page, byte[] image, int resize, Long updateTime) throws RemoteException {
        return api.postImage(itemId, page, image, resize, updateTime);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<ESL_4_7> getLinkedESLs(String itemId) throws RemoteException {
        return api.getLinkedESLs(itemId);
    }

    /**
     * level is forwarded as is; what each level checks is decided by the delegate.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public boolean isAlive(@WebParam(name = "level") int level) throws RemoteException {
        return api.isAlive(level);
    }

    /**
     * All three inputs are named, so SOAP clients send itemId, barcode and linkInfo elements; the
     * returned string is the delegate's result text.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public String link(@WebParam(name = "itemId") String itemId, @WebParam(name = "barcode") String barcode, @WebParam(name = "linkInfo") LinkInformation_4_7 linkInfo) throws RemoteException {
        return api.link(itemId, barcode, linkInfo);
    }

    /**
     * linkOrder is a boxed Integer, so it can arrive as null and is forwarded that way.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public String unlink(@WebParam(name = "barcode") String barcode, @WebParam(name = "homeSubcellId") String homeSubcellId, @WebParam(name = "linkOrder") Integer linkOrder) throws RemoteException {
        return api.unlink(barcode, homeSubcellId, linkOrder);
    }

    /**
     * Both identifiers are forwarded unchanged; this layer does not check that the item is linked
     * in that subcell.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public String unlinkItem(@WebParam(name = "itemId") String itemId, @WebParam(name = "homeSubcellId") String homeSubcellId) throws RemoteException {
        return api.unlinkItem(itemId, homeSubcellId);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<BaseStationInfo_4_7> getAllBasestations() throws RemoteException {
        return api.getAllBasestations();
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<TransceiverInfo_4_7> getTransceivers(@WebParam(name = "name") String basestationName) throws RemoteException {
        return api.getTransceivers(basestationName);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<SubcellInfo_4_7> getAllSubcells() throws RemoteException {
        return api.getAllSubcells();
    }

    /**
     * subset is a primitive int, so a value is always passed to the delegate.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public int getNoOfESLs(@WebParam(name = "subset") int subset) throws RemoteException {
        return api.getNoOfESLs(subset);
    }

    /**
     * Filtering by limit and subset is applied by the delegate, and this layer returns the strings
     * exactly as received.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<String> getESLs(@WebParam(name = "limit") Limit_4_7 limit, @WebParam(name = "subset") int subset) throws RemoteException {
        return api.getESLs(limit, subset);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public ESL_4_7 getESL(String barcode) throws RemoteException {
        return api.getESL(barcode);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public int getTotalNumberOfItems() throws RemoteException {
        return api.getTotalNumberOfItems();
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<GlobalParameter_4_7> getGlobalParameters() throws RemoteException {
        return api.getGlobalParameters();
    }

    /**
     * void, so the SOAP response carries no return value; the whole list goes to the delegate in a
     * single call.
     */
    @WebMethod
    @Override
    public void setGlobalParameters(List<GlobalParameter_4_7> globalParameters) throws RemoteException {
        api.setGlobalParameters(globalParameters);
    }

    /**
     * Single-parameter counterpart of setGlobalParameters, forwarded to the delegate's own
     * setGlobalParameter.
     */
    @WebMethod
    @Override
    public void setGlobalParameter(GlobalParameter_4_7 globalParameter) throws RemoteException {
        api.setGlobalParameter(globalParameter);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public UpdateStatus_4_7 getLastUpdateStatusByFileName(String dataFileName) throws RemoteException {
        return api.getLastUpdateStatusByFileName(dataFileName);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public UpdateStatus_4_7 getUpdateStatus(int fileID) throws RemoteException {
        return api.getUpdateStatus(fileID);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public UpdateStatus_4_7 getLastUpdateStatus() throws RemoteException {
        return api.getLastUpdateStatus();
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public BasicServerStatus_4_7 getBasicServerStatus() throws RemoteException {
        return api.getBasicServerStatus();
    }

    /**
     * all is a primitive boolean and always present; which reports it includes is up to the
     * delegate.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<String> getReportNames(@WebParam(name = "all") boolean all) throws RemoteException {
        return api.getReportNames(all);
    }

    /**
     * The name is forwarded as given; the locale choice happens in the delegate.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public String generateReportUsingDefaultLocale(@WebParam(name = "name") String name) throws RemoteException {
        return api.generateReportUsingDefaultLocale(name);
    }

    /**
     * Returns the delegate's string result for the deletion without inspecting it.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public String deleteItem(@WebParam(name = "itemId") String itemId) throws RemoteException {
        return api.deleteItem(itemId);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public Item_4_7 getItem(@WebParam(name = "itemId") String itemId) throws RemoteException {
        return api.getItem(itemId);
    }

    /**
     * itemIds travel as repeated itemIds elements; the delegate decides the order of results and
     * how unknown ids are treated.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<Item_4_7> getItems(@WebParam(name = "itemIds") List<String> itemIds) throws RemoteException {
        return api.getItems(itemIds);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<ItemESLLink_4_7> getAllLinks(@WebParam(name = "limit") Limit_4_7 limit) throws RemoteException {
        return api.getAllLinks(limit);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<ItemESLLinkList_4_7> getItemLinks(@WebParam(name = "itemIds") List<String> itemIds) throws RemoteException {
        return api.getItemLinks(itemIds);
    }

    /**
     * limit is forwarded untouched, so a null limit reaches the delegate as null.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<Item_4_7> getItemRange(@WebParam(name = "limit") Limit_4_7 limit) throws RemoteException {
        return api.getItemRange(limit);
    }

    @WebMethod
    @Override
    public void forceUpdateAll() throws RemoteException {
        api.forceUpdateAll();
    }

    /**
     * barcodes is declared as a Collection rather than a List and is marshalled as repeated
     * barcodes elements.
     */
    @WebMethod
    @Override
    public void forceUpdate(@WebParam(name = "barcodes") Collection<java.lang.String> barcodes) throws RemoteException {
        api.forceUpdate(barcodes);
    }

    /**
     * The whole batch goes to the delegate in one call, and its string reply is returned as is.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public String updateItems(@WebParam(name = "items") List<Item_4_7> items) throws RemoteException {
        return api.updateItems(items);
    }

    /**
     * Same shape as updateItems, but for label property lists.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public String updateEslProperties(@WebParam(name = "esls") List<ESL_4_7> esls) throws RemoteException {         
        return api.updateEslProperties(esls);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<ESLModel_4_7> getEslModels() throws RemoteException {
        return api.getEslModels();
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<Poster_4_7> getAllPosters() throws RemoteException {
        return api.getAllPosters();
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public Poster_4_7 getPoster(String posterId) throws RemoteException {
        return api.getPoster(posterId);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<PosterItem_4_7> getPosterItems(String posterId) throws RemoteException {
        return api.getPosterItems(posterId);
    }

    /**
     * posterId and items are unnamed in the WSDL; the delegate receives the list exactly as
     * unmarshalled.
     */
    @WebMethod
    @Override
    public void setPosterItems(String posterId, List<PosterItem_4_7> items) throws RemoteException {
        api.setPosterItems(posterId, items);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public PosterTemplateConfiguration_4_7 getPosterTemplateConfiguration(String templateName) throws RemoteException {
        return api.getPosterTemplateConfiguration(templateName);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<PrcConfiguration_4_7> getPrcConfigurations() throws RemoteException {         
        return api.getPrcConfigurations();
    }

    /**
     * generatePrc, getPrcStatus and getPrcFile are linked only through the delegate, because this
     * class keeps no state tying a generated name to its status or file.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public String generatePrc(PrcConfiguration_4_7 configuration) throws RemoteException {         
        return api.generatePrc(configuration);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public String getPrcStatus(String name) throws RemoteException {
        return api.getPrcStatus(name);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public byte[] getPrcFile(String name) throws RemoteException {
        return api.getPrcFile(name);
    }

    @WebMethod
    @Override
    public int savePrintBatch(PrintBatch_4_7 batch) throws RemoteException {
        return api.savePrintBatch(batch);
    }

    @WebMethod
    @Override
    public void deletePrintBatch(int batchId) throws RemoteException {
        api.deletePrintBatch(batchId);
    }

    /**
     * Prints a stored batch by id; print below takes the batch object itself instead.
     */
    @WebMethod
    @Override
    public void printByBatchId(int batchId, String printerName, String hostname) throws RemoteException {
        api.printByBatchId(batchId, printerName, hostname);
    }

    @WebMethod
    @Override
    public void print(PrintBatch_4_7 batch, String printerName, String hostname) throws RemoteException {
        api.print(batch, printerName, hostname);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public PrintBatch_4_7 getPrintBatch(int batchId) throws RemoteException {
        return api.getPrintBatch(batchId);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<PrintBatch_4_7> getAllPrintBatches() throws RemoteException {
        return api.getAllPrintBatches();
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<String> getAllPrinters() throws RemoteException {
        return api.getAllPrinters();
    }

    /**
     * createPfiBackup, getPfiBackupStatus and getPfiBackup are separate calls, so any waiting
     * between starting a backup and fetching it is up to the caller.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public boolean createPfiBackup(boolean includeItems, boolean includeLinks) throws RemoteException {
        return api.createPfiBackup(includeItems, includeLinks);
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public String getPfiBackupStatus() throws RemoteException {
        return api.getPfiBackupStatus();
    }

    @WebMethod
    @Override
    public void refreshAllLabels() throws RemoteException {
        api.refreshAllLabels();
    }

    @WebMethod
    @Override
    public void refreshLabels(Collection<java.lang.String> barcodes) throws RemoteException {
        api.refreshLabels(barcodes);
    }

    @WebMethod
    @Override
    public void refreshLinkedLabels(Collection<java.lang.String> itemIds) throws RemoteException {
        api.refreshLinkedLabels(itemIds);
    }

    /**
     * Returns the raw bytes, which JAXB sends as base64 text, so the whole backup is held in
     * memory for the response.
     */
    @WebMethod
    @Override
    public byte[] getPfiBackup() throws RemoteException {
        return api.getPfiBackup();
    }

    /**
     * Both this and getAllItemPropertyIds return the 4.7 PropertyId form, the same type
     * PropertyIdConverter reads for R4_7 input.
     */
    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<PropertyId_4_7> getAllEslPropertyIds() throws RemoteException {
        return api.getAllEslPropertyIds();
    }

    @WebMethod
    @WebResult(name = "return")
    @Override
    public List<PropertyId_4_7> getAllItemPropertyIds() throws RemoteException {
        return api.getAllItemPropertyIds();
    }
}
