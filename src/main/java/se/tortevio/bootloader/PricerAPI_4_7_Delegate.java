/*
 * Exports the version 4.7 public API over Java RMI by wrapping another implementation of the same
 * interface. Every method passes its arguments unchanged to the wrapped server and returns its
 * result, or returns nothing for void operations. No method adds checks, caching or conversion of
 * its own, and no exception is caught.
 */
package se.tortevio.bootloader;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Collection;
import java.util.List;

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
 * Extending UnicastRemoteObject makes the implicit superclass constructor export this object on an
 * anonymous port, which is why the constructor declares RemoteException. Remote calls can arrive
 * on several RMI threads at once, and this class adds no synchronization, so any thread-safety
 * rests with the wrapped server.
 */
public class PricerAPI_4_7_Delegate
    extends UnicastRemoteObject
    implements PricerPublicAPI_4_7, Remote {


  /**
   * UnicastRemoteObject is serializable through RemoteObject, so a fixed version id is declared to
   * keep that serialized form stable.
   */
  private static final long serialVersionUID = 1L;
  /**
   * The implementation every call is forwarded to; it is final and set once in the constructor. A
   * null value is not rejected here and would only surface as a NullPointerException on the first
   * forwarded call.
   */
  private final PricerPublicAPI_4_7 server;


  /**
   * Export happens in the superclass constructor before the field is assigned, so if export fails
   * the RemoteException propagates and no delegate is returned.
   */
  public PricerAPI_4_7_Delegate(PricerPublicAPI_4_7 server) throws RemoteException {
    this.server = server;
  }

  /**
   * A RemoteException or unchecked exception thrown by the wrapped server reaches the caller
   * unchanged, since nothing here catches it.
   */
  @Override
  public SystemVersion_4_7 getSystemVersion() throws RemoteException {
    return this.server.getSystemVersion();
  }

  @Override
  public List<VersionEntry_4_7> getServerJarVersions() throws RemoteException {
    return this.server.getServerJarVersions();
  }

  /**
   * imageId is a boxed Long and may be null; it is passed through as given, like the byte array,
   * whose contents travel by RMI serialization when the call comes from a remote client.
   */
  @Override
  public String postImage(String imageName,
                          byte imageFileFormat,
                          byte[] imageData,
                          int schemaVersion,
                          Long imageId) throws RemoteException {
    return this.server.postImage(imageName, imageFileFormat, imageData, schemaVersion, imageId);
  }

  @Override
  public List<ESL_4_7> getLinkedESLs(String itemId) throws RemoteException {
    return this.server.getLinkedESLs(itemId);
  }

  /**
   * The int argument is forwarded as is; its meaning is defined by the wrapped server, not here.
   */
  @Override
  public boolean isAlive(int i) throws RemoteException {
    return this.server.isAlive(i);
  }

  @Override
  public String link(String esl,
                     String item,
                     LinkInformation_4_7 linkInf) throws RemoteException {
    return this.server.link(esl, item, linkInf);
  }

  /**
   * linkId is an Integer, so a null value is forwarded without unboxing and cannot cause a
   * NullPointerException in this method.
   */
  @Override
  public String unlink(String esl,
                       String item,
                       Integer linkId) throws RemoteException {
    return this.server.unlink(esl, item, linkId);
  }

  @Override
  public String unlinkItem(String esl,
                           String item) throws RemoteException {
    return this.server.unlinkItem(esl, item);
  }

  @Override
  public List<BaseStationInfo_4_7> getAllBasestations() throws RemoteException {
    return this.server.getAllBasestations();
  }

  @Override
  public List<TransceiverInfo_4_7> getTransceivers(String bslId) throws RemoteException {
    return this.server.getTransceivers(bslId);
  }

  @Override
  public List<SubcellInfo_4_7> getAllSubcells() throws RemoteException {
    return this.server.getAllSubcells();
  }

  @Override
  public int getNoOfESLs(int failedNoOfPings) throws RemoteException {
    return this.server.getNoOfESLs(failedNoOfPings);
  }

  /**
   * The Limit_4_7 range and the failedNoOfPings count are forwarded unchanged. No range checking
   * is done here, so an out-of-range limit is handled, or rejected, only by the wrapped server.
   */
  @Override
  public List<String> getESLs(Limit_4_7 range, int failedNoOfPings) throws RemoteException {
    return this.server.getESLs(range, failedNoOfPings);
  }

  @Override
  public ESL_4_7 getESL(String eslId) throws RemoteException {
    return this.server.getESL(eslId);
  }

  @Override
  public int getTotalNumberOfItems() throws RemoteException {
    return this.server.getTotalNumberOfItems();
  }

  @Override
  public int savePrintBatch(PrintBatch_4_7 pb) throws RemoteException {
    return this.server.savePrintBatch(pb);
  }

  /**
   * Void operations such as this one return as soon as the forwarded call returns, so any failure
   * reaches the caller only as an exception.
   */
  @Override
  public void deletePrintBatch(int id) throws RemoteException {
    this.server.deletePrintBatch(id);
  }

  @Override
  public void printByBatchId(int batchId,
                             String basestationId,
                             String printerName) throws RemoteException {
    this.server.printByBatchId(batchId, basestationId, printerName);
  }

  @Override
  public void print(PrintBatch_4_7 pb, String bslId,
                    String printerName) throws RemoteException {
    this.server.print(pb, bslId, printerName);
  }

  @Override
  public PrintBatch_4_7 getPrintBatch(int id) throws RemoteException {
    return this.server.getPrintBatch(id);
  }

  @Override
  public List<PrintBatch_4_7> getAllPrintBatches() throws RemoteException {
    return this.server.getAllPrintBatches();
  }

  @Override
  public List<String> getAllPrinters() throws RemoteException {
    return this.server.getAllPrinters();
  }

  /**
   * The list setter and the single-parameter setter are separate forwards, and neither calls the
   * other here.
   */
  @Override
  public List<GlobalParameter_4_7> getGlobalParameters()
      throws RemoteException {
    return this.server.getGlobalParameters();
  }

  @Override
  public void setGlobalParameters(List<GlobalParameter_4_7> globalParameters)
      throws RemoteException {
    this.server.setGlobalParameters(globalParameters);
  }
  
  @Override
  public void setGlobalParameter(GlobalParameter_4_7 globalParameter)
      throws RemoteException {
    this.server.setGlobalParameter(globalParameter);
  }

  @Override
  public UpdateStatus_4_7 getLastUpdateStatusByFileName(String fileName) throws RemoteException {
    return this.server.getLastUpdateStatusByFileName(fileName);
  }

  @Override
  public UpdateStatus_4_7 getUpdateStatus(int id) throws RemoteException {
    return this.server.getUpdateStatus(id);
  }

  @Override
  public UpdateStatus_4_7 getLastUpdateStatus() throws RemoteException {
    return this.server.getLastUpdateStatus();
  }

  @Override
  public BasicServerStatus_4_7 getBasicServerStatus() throws RemoteException {
    return this.server.getBasicServerStatus();
  }

  @Override
  public List<String> getReportNames(boolean withDescription) throws RemoteException {
    return this.server.getReportNames(withDescription);
  }

  @Override
  public String generateReportUsingDefaultLocale(String reportName) throws RemoteException {
    return this.server.generateReportUsingDefaultLocale(reportName);
  }

  @Override
  public String deleteItem(String itemId) throws RemoteException {
    return this.server.deleteItem(itemId);
  }

  @Override
  public Item_4_7 getItem(String itemNum) throws RemoteException {
    return this.server.getItem(itemNum);
  }

  /**
   * Lists and collections are passed by reference to the wrapped server. A local caller's own list
   * is what the server sees, while a remote caller's list arrives as a deserialized copy.
   */
  @Override
  public List<Item_4_7> getItems(List<String> itemIds) throws RemoteException {
    return this.server.getItems(itemIds);
  }

  @Override
  public List<Item_4_7> getItemRange(Limit_4_7 range) throws RemoteException {
    return this.server.getItemRange(range);
  }

  @Override
  public List<ItemESLLink_4_7> getAllLinks(Limit_4_7 range) throws RemoteException {
    return this.server.getAllLinks(range);
  }

  @Override
  public List<ItemESLLinkList_4_7> getItemLinks(List<String> itemNumbers) throws RemoteException {
    return this.server.getItemLinks(itemNumbers);
  }

  /**
   * forceUpdateAll and refreshAllLabels take no filter. The per-label and per-item variants pass
   * the given collection of names or item numbers straight through, including an empty or null
   * one.
   */
  @Override
  public void forceUpdateAll() throws RemoteException {
    this.server.forceUpdateAll();
  }

  @Override
  public void forceUpdate(Collection<String> eslNames) throws RemoteException {
    this.server.forceUpdate(eslNames);
  }

  @Override
  public void refreshAllLabels() throws RemoteException {
    this.server.refreshAllLabels();
  }

  @Override
  public void refreshLabels(Collection<String> eslNames) throws RemoteException {
    this.server.refreshLabels(eslNames);
  }

  @Override
  public void refreshLinkedLabels(Collection<String> itemNumbers) throws RemoteException {
    this.server.refreshLinkedLabels(itemNumbers);
  }

  @Override
  public String updateItems(List<Item_4_7> items) throws RemoteException {
    return this.server.updateItems(items);
  }

  @Override
  public String updateEslProperties(List<ESL_4_7> esls)
      throws RemoteException {
    return this.server.updateEslProperties(esls);
  }

  @Override
  public List<ESLModel_4_7> getEslModels() throws RemoteException {
    return this.server.getEslModels();
  }

  /**
   * The poster and later methods call server without the this qualifier; it is the same final
   * field used by the earlier methods.
   */
  @Override
  public List<Poster_4_7> getAllPosters()
      throws RemoteException {
    return server.getAllPosters();
  }

  @Override
  public Poster_4_7 getPoster(String posterId)
      throws RemoteException {
    return server.getPoster(posterId);
  }

  @Override
  public List<PosterItem_4_7> getPosterItems(String posterId)
      throws RemoteException {
    return server.getPosterItems(posterId);
  }

  @Override
  public void setPosterItems(String posterId,
                             List<PosterItem_4_7> posterItems)
      throws RemoteException {
    server.setPosterItems(posterId, posterItems);
  }
  
  @Override
  public PosterTemplateConfiguration_4_7 getPosterTemplateConfiguration(String posterId)
      throws RemoteException {
    return server.getPosterTemplateConfiguration(posterId);
  }
  
  @Override
  public List<PrcConfiguration_4_7> getPrcConfigurations() throws RemoteException {
    return server.getPrcConfigurations();
  }

  @Override
  public String generatePrc(PrcConfiguration_4_7 prcConfig) throws RemoteException {
    return server.generatePrc(prcConfig);
  }

  @Override
  public String getPrcStatus(String prcConfigId) throws RemoteException {
    return server.getPrcStatus(prcConfigId);
  }

  /**
   * Byte arrays returned here, such as the PRC file and the backup, are handed back exactly as the
   * wrapped server returned them; a remote caller receives a serialized copy.
   */
  @Override
  public byte[] getPrcFile(String prcConfigId) throws RemoteException {
    return server.getPrcFile(prcConfigId);
  }
  
  /**
   * Both flags are forwarded in order, includeImages then includelogs. Since both are boolean,
   * swapped arguments at a call site would still compile.
   */
  @Override
  public boolean createPfiBackup(boolean includeImages, boolean includelogs) throws RemoteException {
    return server.createPfiBackup(includeImages, includelogs);
  }
  
  @Override
  public String getPfiBackupStatus() throws RemoteException {
    return server.getPfiBackupStatus();
  }
  
  @Override
  public byte[] getPfiBackup() throws RemoteException {
    return server.getPfiBackup();
  }
  
  /**
   * The ESL and item property id lists come from separate forwarded calls, each returned directly
   * from the wrapped server.
   */
  @Override
  public List<PropertyId_4_7> getAllEslPropertyIds() throws RemoteException {
    return server.getAllEslPropertyIds();
  }
  
  @Override
  public List<PropertyId_4_7> getAllItemPropertyIds() throws RemoteException {
    return server.getAllItemPropertyIds();
  }
}
