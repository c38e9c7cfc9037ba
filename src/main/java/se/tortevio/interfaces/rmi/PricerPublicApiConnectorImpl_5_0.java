/*
 * Runs a login handshake over RMI that gives each authenticated user a randomly named registry
 * entry. That entry is a per-session remote API object. getApiName checks the user and token, then
 * binds an ApiDelegate once per challenge. The delegate wraps a dynamic proxy whose
 * ApiInvocationHandler rechecks the token on every call before passing it to the shared publicApi.
 * getLoginChallenge passes UserService a callback that, given a challenge, drops that challenge's
 * stored name and unbinds it. The apiNames map is the state the two paths share: it links each
 * challenge string to the registry name bound for it.
 */
package se.tortevio.interfaces.rmi;

import java.beans.ConstructorProperties;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.AlreadyBoundException;
import java.rmi.NotBoundException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.interfaces.exception.NotAuthorizedException;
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
import se.tortevio.interfaces.public_5_0.PricerPublicApiConnector_5_0;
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
 * Remote connector that clients reach first. It hands out registry names rather than the API
 * object itself, so each caller gets a delegate tied to its own user and token.
 */
public class PricerPublicApiConnectorImpl_5_0 extends UnicastRemoteObject implements PricerPublicApiConnector_5_0 {

    private static final Logger log = LogManager.getLogger(PricerPublicApiConnectorImpl_5_0.class);

    /**
     * Registry where per-session delegates are bound under random names and later unbound by the
     * challenge callback.
     */
    private final Registry registry;
    /**
     * The real API implementation. Every session's proxy forwards its calls here, so this one
     * instance serves all users.
     */
    private final PricerPublicAPI_5_0 publicApi;
    /**
     * Maps a user challenge to the registry name bound for it. It is concurrent because RMI calls
     * may run on different threads, and getApiName relies on the atomic putIfAbsent to bind at
     * most once per challenge.
     */
    private Map<String, String> apiNames = new ConcurrentHashMap<String, String>();

    /**
     * The no-argument UnicastRemoteObject constructor exports this object on an anonymous port,
     * which is why construction can throw RemoteException.
     */
    public PricerPublicApiConnectorImpl_5_0(PricerPublicAPI_5_0 publicApi, Registry registry) throws RemoteException {
        super();
        this.publicApi = publicApi;
        this.registry = registry;
    }

    @Override
    public String getLoginChallenge(String user) throws RemoteException {
        // Returns whatever challenge UserService produces for the user. The lambda is handed to
        // UserService as the cleanup step for a challenge, so unbinding happens whenever that
        // service invokes it, not in this method.
        return PricerApplicationContextHolder.getBean(UserService.class).getLoginChallenge(user, challenge -> {
                // Removing the entry first means a later getApiName for the same challenge no
                // longer finds the old name and would bind a fresh one.
                String apiName = apiNames.remove(challenge);
                try {
                    registry.unbind(apiName);
                } catch (RemoteException | NotBoundException e) {
                    // Unbind failures, such as the name already being gone, are only logged at
                    // debug level so the cleanup callback never throws back into UserService.
                    log.debug("L52798 : Failed to unbind api: " + apiName);
                }
            }
        );
    }

    @Override
    public String getApiName(String user, String authenticationToken) throws RemoteException {
        // UserService decides whether the token is valid for the user. A null result means the
        // request is refused, and the method then returns null instead of a name.
        String userChallenge = PricerApplicationContextHolder.getBean(UserService.class).getUserChallenge(user, authenticationToken);
        if(userChallenge != null) {
            // The random name is drawn before the map check, so on a repeated request it is simply
            // discarded.
            String randomName = createRandomName();
            // Binding happens only when no name was stored for this challenge yet. putIfAbsent returns
            // the stored name, so a repeated request gets that name back without binding a second
            // delegate.
            String boundName = apiNames.putIfAbsent(userChallenge, randomName);
            if(boundName == null) {
                // One proxy per session. Its handler captures this user and token, so each call
                // through it is checked against these credentials, not against whoever calls
                // later.
                PricerPublicAPI_5_0 apiProxy = (PricerPublicAPI_5_0) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {PricerPublicAPI_5_0.class}, new ApiInvocationHandler(user, authenticationToken));
                // The proxy itself is not exported. Wrapping it in ApiDelegate, a
                // UnicastRemoteObject, exports it on construction so the registry can hand clients
                // a stub.
                Remote publicApiDelegate = new PricerPublicApiConnectorImpl_5_0.ApiDelegate(apiProxy);
                try {
                    // The bind runs on a separate thread that is joined at once, so getApiName
                    // returns only after that thread has finished.
                    Thread thread = new Thread(() -> {
                        try {
                            try {
                                registry.bind(randomName, publicApiDelegate);
                            } catch (AlreadyBoundException e) {
                                log.error("L52799 : Failed to bind api: " + randomName);
                                // AlreadyBoundException is turned into a RemoteException so that
                                // one exception type reaches the catch around it.
                                throw new RemoteException("Failed to bind API.");
                            }
                        } catch (RemoteException e) {
                            // Runnable.run cannot throw checked exceptions, so the RemoteException
                            // is wrapped in an unchecked one.
                            throw new RuntimeException(e);
                        }
                    });
                    thread.start();
                    thread.join();
                } catch (RuntimeException e) {
                    // A RuntimeException whose cause is a RemoteException is unwrapped so it
                    // reaches the caller as the declared RemoteException; any other runtime
                    // failure is rethrown unchanged.
                    if(e.getCause() instanceof RemoteException) {
                        throw (RemoteException) e.getCause();
                    }
                    throw e;
                } catch (InterruptedException e) {
                    // An interrupt during join is logged at debug and not rethrown; execution
                    // continues and the new random name is returned.
                    log.debug("L44878 : Interrupted.");
                }
            }
            // For example, if challenge c1 already maps to name n1, putIfAbsent returns n1 and the
            // caller gets n1 again. If c1 is new, it returns null and the caller gets the newly
            // bound random name.
            return boundName == null ? randomName : boundName;
        }
        return null;
    }

    /**
     * Produces an unguessable registry name. Sixteen random bytes (128 bits) encode as URL-safe
     * Base64 without padding, giving 22 characters drawn from letters, digits, '-' and '_'.
     */
    private String createRandomName() {
        // A new SecureRandom is created for each call, so no generator state is shared between
        // callers.
        Random random = new SecureRandom();
        byte[] randomBytes = new byte[16];
        random.nextBytes(randomBytes);
        String name = Base64.encodeBase64URLSafeString(randomBytes).trim();
        return name;
    }

    /**
     * Remote object bound in the registry for one session. Each method passes its arguments
     * unchanged to the wrapped proxy and returns its result, so authorization and the real work
     * both happen behind it.
     */
    private static class ApiDelegate extends UnicastRemoteObject implements PricerPublicAPI_5_0 {

        /**
         * Holds the session proxy from getApiName, not the shared publicApi, so every forwarded
         * call passes through the token check.
         */
        private PricerPublicAPI_5_0 api;

        /**
         * Calling super() exports the delegate on an anonymous port. Once bound, the registry
         * serves a stub of it to clients that look up the random name.
         */
        ApiDelegate(PricerPublicAPI_5_0 api) throws RemoteException {
            super();
            this.api = api;
        }

        @Override
        public SystemVersion_5_0 getSystemVersion() throws RemoteException {
            return api.getSystemVersion();
        }

        @Override
        public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException {
            return api.getServerJarVersions();
        }

        @Override
        public String postImage(String filename, byte posterOption, byte[] imageData, int width, Long posterUid) throws RemoteException {
            // Like every method here, it forwards directly. Any NotAuthorizedException or cause
            // thrown by the handler passes through unchanged.
            return api.postImage(filename, posterOption, imageData, width, posterUid);
        }

        @Override
        public List<ESL_5_0> getLinkedESLs(String itemstoreid) throws RemoteException {
            return api.getLinkedESLs(itemstoreid);
        }

        @Override
        public Boolean isAlive(int displayId) throws RemoteException {
            return api.isAlive(displayId);
        }

        @Override
        public LinkStatus_5_0 link(String itemId, String eslDirectoryId, LinkInformation_5_0 linkInformation) throws RemoteException {
            return api.link(itemId, eslDirectoryId, linkInformation);
        }

        @Override
        public LinkStatus_5_0 unlink(String itemId, String eslId, Integer linkId) throws RemoteException {
            return api.unlink(itemId, eslId, linkId);
        }

        @Override
        public LinkStatus_5_0 unlinkItem(String itemId, String eslId) throws RemoteException {
            return api.unlinkItem(itemId, eslId);
        }

        @Override
        public LinkStatus_5_0 getLinkStatus(LinkStatus_5_0 status) throws RemoteException {
            return api.getLinkStatus(status);
        }

        @Override
        public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException {
            return api.getAllBasestations();
        }

        @Override
        public List<TransceiverInfo_5_0> getTransceivers(String transceiverId) throws RemoteException {
            return api.getTransceivers(transceiverId);
        }

        @Override
        public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException {
            return api.getAllSubcells();
        }

        @Override
        public Integer getNoOfESLs(int noInput) throws RemoteException {
            return api.getNoOfESLs(noInput);
        }

        @Override
        public List<String> getESLs(Limit_5_0 range, int noInput) throws RemoteException {
            return api.getESLs(range, noInput);
        }

        @Override
        public ESL_5_0 getESL(String eslId) throws RemoteException {
            return api.getESL(eslId);
        }

        @Override
        public Integer getTotalNumberOfItems() throws RemoteException {
            return api.getTotalNumberOfItems();
        }

        @Override
        public Integer savePrintBatch(PrintBatch_5_0 batch) throws RemoteException {
            // Print-batch calls go through the same proxy check as the rest, so a session whose
            // token has stopped being valid can no longer save or print batches.
            return api.savePrintBatch(batch);
        }

        @Override
        public String deletePrintBatch(int printBatchId) throws RemoteException {
            return api.deletePrintBatch(printBatchId);
        }

        @Override
        public String printByBatchId(int printBatchId, String printerID, String templateName) throws RemoteException {
            return api.printByBatchId(printBatchId, printerID, templateName);
        }

        @Override
        public String print(PrintBatch_5_0 batch, String printerId, String templateName) throws RemoteException {
            return api.print(batch, printerId, templateName);
        }

        @Override
        public PrintBatch_5_0 getPrintBatch(int printBatchId) throws RemoteException {
            return api.getPrintBatch(printBatchId);
        }

        @Override
        public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException {
            return api.getAllPrintBatches();
        }

        @Override
        public List<String> getAllPrinters() throws RemoteException {
            return api.getAllPrinters();
        }

        @Override
        public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException {
            return api.getGlobalParameters();
        }

        @Override
        public String setGlobalParameters(List<GlobalParameter_5_0> globalParameters) throws RemoteException {
            return api.setGlobalParameters(globalParameters);
        }

        @Override
        public String setGlobalParameter(GlobalParameter_5_0 globalParameter) throws RemoteException {
            return api.setGlobalParameter(globalParameter);
        }

        @Override
        public UpdateStatus_5_0 getLastUpdateStatusByFileName(String fileName) throws RemoteException {
            return api.getLastUpdateStatusByFileName(fileName);
        }

        @Override
        public UpdateStatus_5_0 getUpdateStatus(int input) throws RemoteException {
            return api.getUpdateStatus(input);
        }

        @Override
        public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException {
            return api.getLastUpdateStatus();
        }

        @Override
        public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException {
            return api.getBasicServerStatus();
        }

        @Override
        public List<String> getReportNames(boolean includeWebReports) throws RemoteException {
            return api.getReportNames(includeWebReports);
        }

        @Override
        public String generateReportUsingDefaultLocale(String reportName) throws RemoteException {
            return api.generateReportUsingDefaultLocale(reportName);
        }

        @Override
        public String deleteItem(String itemId) throws RemoteException {
            return api.deleteItem(itemId);
        }

        @Override
        public Item_5_0 getItem(String itemId) throws RemoteException {
            return api.getItem(itemId);
        }

        @Override
        public List<Item_5_0> getItems(List<String> itemIds) throws RemoteException {
            return api.getItems(itemIds);
        }

        @Override
        public List<Item_5_0> getItemRange(Limit_5_0 range) throws RemoteException {
            return api.getItemRange(range);
        }

        @Override
        public List<ItemESLLink_5_0> getAllLinks(Limit_5_0 range) throws RemoteException {
            return api.getAllLinks(range);
        }

        @Override
        public List<ItemESLLinkList_5_0> getItemLinks(List<String> itemIds) throws RemoteException {
            return api.getItemLinks(itemIds);
        }

        @Override
        public String forceUpdateAll() throws RemoteException {
            return api.forceUpdateAll();
        }

        @Override
        public String forceUpdate(Collection<String> eslIds) throws RemoteException {
            return api.forceUpdate(eslIds);
        }

        @Override
        public String refreshAllLabels() throws RemoteException {
            return api.refreshAllLabels();
        }

        @Override
        public String refreshLabels(Collection<String> displayIds) throws RemoteException {
            return api.refreshLabels(displayIds);
        }

        @Override
        public String refreshLinkedLabels(Collection<String> eslIds) throws RemoteException {
            return api.refreshLinkedLabels(eslIds);
        }

        @Override
        public String updateItems(List<Item_5_0> items) throws RemoteException {
            return api.updateItems(items);
        }

        @Override
        public String updateEslProperties(List<ESL_5_0> esls) throws RemoteException {
            return api.updateEslProperties(esls);
        }

        @Override
        public String updateLinkProperties(List<ESL_5_0> esls) throws RemoteException {
            return api.updateLinkProperties(esls);
        }

        @Override
        public List<ESLModel_5_0> getEslModels() throws RemoteException {
            return api.getEslModels();
        }

        @Override
        public List<Poster_5_0> getAllPosters() throws RemoteException {
            return api.getAllPosters();
        }

        @Override
        public Poster_5_0 getPoster(String posterId) throws RemoteException {
            return api.getPoster(posterId);
        }

        @Override
        public List<PosterItem_5_0> getPosterItems(String posterId) throws RemoteException {
            return api.getPosterItems(posterId);
        }

        @Override
        public String setPosterItems(String posterId, List<PosterItem_5_0> posterItems) throws RemoteException {
            return api.setPosterItems(posterId, posterItems);
        }

        @Override
        public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(String templateId) throws RemoteException {
            return api.getPosterTemplateConfiguration(templateId);
        }

        @Override
        public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException {
            return api.getPrcConfigurations();
        }

        @Override
        public String generatePrc(PrcConfiguration_5_0 prcConfiguration) throws RemoteException {
            return api.generatePrc(prcConfiguration);
        }

        @Override
        public String getPrcStatus(String fileName) throws RemoteException {
            return api.getPrcStatus(fileName);
        }

        @Override
        public byte[] getPrcFile(String fileName) throws RemoteException {
            // Byte arrays such as PRC files and backups are returned as produced by publicApi; RMI
            // serializes them to the client.
            return api.getPrcFile(fileName);
        }

        @Override
        public Boolean createPfiBackup(boolean includeAccessPoints, boolean includeIBS) throws RemoteException {
            return api.createPfiBackup(includeAccessPoints, includeIBS);
        }

        @Override
        public String getPfiBackupStatus() throws RemoteException {
            return api.getPfiBackupStatus();
        }

        @Override
        public byte[] getPfiBackup() throws RemoteException {
            return api.getPfiBackup();
        }

        @Override
        public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException {
            return api.getAllEslPropertyIds();
        }

        @Override
        public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException {
            return api.getAllLinkPropertyIds();
        }

        @Override
        public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException {
            return api.getAllItemPropertyIds();
        }

        @Override
        public List<PickList_5_0> getPickLists(Page_5_0 page, int pickListsPerPage) throws RemoteException {
            return api.getPickLists(page, pickListsPerPage);
        }

        @Override
        public PickList_5_0 getPickList(String startItemId) throws RemoteException {
            return api.getPickList(startItemId);
        }

        @Override
        public PickList_5_0 createPickList(String pickListName, Date creationDate, String message, List<PickListItem_5_0> pickListItems) throws RemoteException {
            return api.createPickList(pickListName, creationDate, message, pickListItems);
        }

        @Override
        public String removePickList(long pickListId) throws RemoteException {
            return api.removePickList(pickListId);
        }

        @Override
        public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page, int taskListsPerPage) throws RemoteException {
            return api.getTaskToLightLists(page, taskListsPerPage);
        }

        @Override
        public TaskToLightList_5_0 getTaskToLightList(long taskToLightListId) throws RemoteException {
            return api.getTaskToLightList(taskToLightListId);
        }

        @Override
        public TaskToLightList_5_0 createTaskToLightList(String taskToLightListName, String message, List<String> eslIds, List<TaskToLightListTask_5_0> taskToLightListTasks) throws RemoteException {
            return api.createTaskToLightList(taskToLightListName, message, eslIds, taskToLightListTasks);
        }

        @Override
        public String removeTaskToLightList(long taskToLightListId) throws RemoteException {
            return api.removeTaskToLightList(taskToLightListId);
        }

        @Override
        public String flashLedOn(String eslId, int color, boolean result, boolean flashMode) throws RemoteException {
            return api.flashLedOn(eslId, color, result, flashMode);
        }

        @Override
        public String flashLedOff(String eslId, boolean result) throws RemoteException {
            return api.flashLedOff(eslId, result);
        }

        @Override
        public String getLastError() throws RemoteException {
            // The last error comes from the shared publicApi, not from a per-session store, since
            // every delegate ends at the same instance.
            return api.getLastError();
        }

    }

    /**
     * Non-static inner class so that invoke can reach the outer connector's publicApi. One
     * instance is created per getApiName binding.
     */
    private class ApiInvocationHandler implements InvocationHandler {

        /**
         * User and token captured at binding time. They are rechecked on every call, never
         * refreshed.
         */
        private String username;
        private String token;

        /**
         * Records the constructor parameter names, in order, for tools that read JavaBeans
         * constructor metadata.
         */
        @ConstructorProperties({"username", "token"})
        public ApiInvocationHandler(String username, String token) {
            this.username = username;
            this.token = token;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // The token is tested on every invocation, not only when the delegate was bound. A
            // token that stops being valid therefore blocks later calls even though the registry
            // entry may still exist.
            if(PricerApplicationContextHolder.getBean(UserService.class).testUserToken(username, token)) {
              try {
                  // The Method comes from the PricerPublicAPI_5_0 interface and is invoked on
                  // publicApi, which implements it. For no-argument methods the proxy passes null
                  // args, which Method.invoke accepts.
                  return method.invoke(publicApi, args);
              } catch (InvocationTargetException e) {
                  // Rethrowing the cause gives the caller the exception publicApi actually threw,
                  // for example a RemoteException, instead of the reflection wrapper.
                  throw e.getCause();
              }
            }
            // Reached only when testUserToken returns false, so publicApi is never called for that
            // request.
            throw new NotAuthorizedException();
        }
    }
}
