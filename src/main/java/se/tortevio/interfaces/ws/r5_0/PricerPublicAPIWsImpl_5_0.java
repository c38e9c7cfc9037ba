/*
 * Exposes the 5.0 public API as a document/literal wrapped SOAP service. Each web method reads the
 * caller's username and token from the HTTP request headers and checks them with UserService. Only
 * after that check passes does it forward its arguments unchanged to the PricerPublicAPI_5_0 held
 * in api and return that call's result. When the check fails, the method returns null without
 * calling api, and verifyLogin records AUTHENTICATION_FAILED in the shared ApiErrorHandler.
 * getLoginChallenge, testLoginToken and getLastError skip that check, and the two login methods
 * record INTERNAL_SERVER_ERROR when UserService throws.
 */
package se.tortevio.interfaces.ws.r5_0;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.bootloader.PricerApplicationContextHolder;
import se.tortevio.esl.usermanagement.UserService;
import se.tortevio.interfaces.common.ApiErrorCodes;
import se.tortevio.interfaces.common.ApiErrorHandler;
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
 * Implementation of interface {@link PricerPublicAPIWs_5_0} that delegates to a
 * {@link PricerPublicAPI_5_0} implementation.
 * 
 */
/**
 * Methods return null when authentication fails.
 * 
 */
@WebService(name = "PricerPublicAPI_5_0", //
        serviceName = "PricerPublicAPI_5_0", //
        targetNamespace = "http://public_5_0.interface.tortevio.se/")
@SOAPBinding( //
style = SOAPBinding.Style.DOCUMENT, //
        use = SOAPBinding.Use.LITERAL, //
        parameterStyle = SOAPBinding.ParameterStyle.WRAPPED)
public class PricerPublicAPIWsImpl_5_0 implements PricerPublicAPIWs_5_0 {

    /**
     * Shared by all instances; getLoginChallenge and testLoginToken log their failures through it
     * with a fixed message code and the caught exception.
     */
    private final static Logger log = LogManager.getLogger(PricerPublicAPIWsImpl_5_0.class);
    /**
     * HTTP request header that verifyLogin reads the token from; only its first value is used, and
     * a missing header counts as an empty token.
     */
    public static final String AUTHENTICATION_TOKEN_HEADER = "authentication-token";
    /**
     * Header carrying the user name that is paired with the token; read the same way, first value
     * only, empty when absent.
     */
    public static final String USERNAME_HEADER = "username";
    private PricerPublicAPI_5_0 api;

    /**
     * Injected by the JAX-WS runtime; its MessageContext belongs to the request being served, so
     * verifyLogin only has headers to read while a web method call is in progress.
     */
    @Resource
    private WebServiceContext context;
    
    /**
     * Holds the last error code: verifyLogin writes AUTHENTICATION_FAILED and the two login
     * methods write INTERNAL_SERVER_ERROR. It is set either by injection or by the two-argument
     * constructor.
     */
    @Resource
    private ApiErrorHandler apiErrorHandler;

    public PricerPublicAPIWsImpl_5_0() {

    }

    /**
     * Supplies the delegate and the error handler directly; context still has to be injected,
     * because verifyLogin reads it on every authenticated call.
     */
    public PricerPublicAPIWsImpl_5_0(PricerPublicAPI_5_0 facade, ApiErrorHandler apiErrorHandler) {
        this.api = facade;
        this.apiErrorHandler = apiErrorHandler;
    }

    /**
     * Web method with no login check, so it answers requests that carry no token headers. Any
     * exception from the bean lookup or from UserService is logged, sets INTERNAL_SERVER_ERROR and
     * yields null instead of propagating, so this body never throws the declared RemoteException.
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String getLoginChallenge(@WebParam(name = "user") String user) throws RemoteException {
        
        try {
            // UserService is fetched from the static application context holder on every call
            // rather than injected. The callback passed with the user has an empty body, so
            // whatever it is given goes unused here.
            String challenge = PricerApplicationContextHolder.getBean(UserService.class).getLoginChallenge(user, secret -> {
            });
            
            return challenge;
        } catch (Exception e) {
            log.error("L44816 : Failed to get login challenge.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Returns UserService's verdict on the user and token pair as it stands. Being a Boolean, the
     * result has three outcomes: true, false, or null when the lookup or the check throws, in
     * which case INTERNAL_SERVER_ERROR is recorded rather than AUTHENTICATION_FAILED. Also exposed
     * as a web method without a login gate.
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public Boolean testLoginToken(@WebParam(name = "user") String user, @WebParam(name = "authenticationToken") String authenticationToken) {
        try {
            Boolean valid = PricerApplicationContextHolder.getBean(UserService.class).testUserToken(user, authenticationToken);
            
            return valid;
        } catch (Exception e) {
            log.error("L44817 : Failed to test login challenge.", e);
            apiErrorHandler.setLastError(ApiErrorCodes.INTERNAL_SERVER_ERROR);
        }
        return null;
    }

    /**
     * Gate used by every authenticated method before it touches api. It takes the first value of
     * each of the two headers and checks the pair through testLoginToken. On false it records
     * AUTHENTICATION_FAILED; on true it writes nothing, so an earlier error code is not cleared
     * here.
     */
    private boolean verifyLogin() {
        MessageContext mctx = context.getMessageContext();

        // get detail from request headers
        Map<String, List<String>> http_headers = (Map<String, List<String>>) mctx.get(MessageContext.HTTP_REQUEST_HEADERS);

        // A header sent several times arrives as a list of values; only the first element of each
        // list is used below.
        List userList = (List) http_headers.get(USERNAME_HEADER);

        List tokenList = (List) http_headers.get(AUTHENTICATION_TOKEN_HEADER);

        // Absent headers fall back to empty strings, so testLoginToken always receives non-null
        // arguments; for example, a request with a username header but no token header is checked
        // as that name paired with an empty token.
        String username = "";
        String token = "";
        if (userList != null)
            username = userList.get(0).toString();
        if (tokenList != null)
            token = tokenList.get(0).toString();

        // Runs the same code as the public testLoginToken web method, including its logging and
        // its INTERNAL_SERVER_ERROR when UserService throws.
        boolean validLogin = testLoginToken(username, token);

        // The failure is recorded in the handler before the calling web method returns null, so
        // the reason outlives this request's null reply.
        if (!validLogin)
            apiErrorHandler.setLastError(ApiErrorCodes.AUTHENTICATION_FAILED);

        return validLogin;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getSystemVersion()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public SystemVersion_5_0 getSystemVersion() throws RemoteException {
        // Pattern shared by every method below except getLastError: verifyLogin runs first and api
        // is called only when it passes; otherwise null is returned and api never sees the
        // request.
        if(verifyLogin())
            return api.getSystemVersion();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getServerJarVersions()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<VersionEntry_5_0> getServerJarVersions() throws RemoteException {
        // A null list can come from the failed header check, in which case api is not asked at
        // all.
        if(verifyLogin())
            return api.getServerJarVersions();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#postImage(java.lang.String, byte, byte[], int, java.lang.Long)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String postImage(//
            @WebParam(name = "itemId") String itemId,//
            @WebParam(name = "page") byte page,//
            @WebParam(name = "image") byte[] image,//
            @WebParam(name = "resize") int resize,//
            @WebParam(name = "updateTime") Long updateTime) throws RemoteException {
        // All five arguments go to api in the same order; page is a Java byte, so it spans -128 to
        // 127, and updateTime, being a Long, may be null and is forwarded as null.
        if(verifyLogin())
            return api.postImage(itemId, page, image, resize, updateTime);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getLinkedESLs(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<ESL_5_0> getLinkedESLs(@WebParam(name = "itemId") String itemId) throws RemoteException {
        // itemId is not checked here; it reaches api exactly as received.
        if(verifyLogin())
            return api.getLinkedESLs(itemId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#isAlive(int)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public Boolean isAlive(@WebParam(name = "level") int level) throws RemoteException {
        // Boolean rather than boolean lets null report a failed login separately from a false
        // answer from api; level is forwarded unchanged.
        if(verifyLogin())
            return api.isAlive(level);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#link(java.lang.String, java.lang.String, se.tortevio.interfaces.public_5_0.LinkInformation_5_0)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public LinkStatus_5_0 link(//
            @WebParam(name = "itemId") String itemId,//
            @WebParam(name = "barcode") String barcode,//
            @WebParam(name = "linkInfo") LinkInformation_5_0 linkInfo) throws RemoteException {
        // Linking changes state, so the gate matters: on a failed login api.link is never invoked
        // and no LinkStatus_5_0 is produced.
        if(verifyLogin())
            return api.link(itemId, barcode, linkInfo);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#unlink(java.lang.String, java.lang.String, java.lang.Integer)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public LinkStatus_5_0 unlink(@WebParam(name = "barcode") String barcode, @WebParam(name = "homeSubcellId") String homeSubcellId,
            @WebParam(name = "linkOrder") Integer linkOrder) throws RemoteException {
        // linkOrder is an Integer and may be null; it is handed to api as is, along with barcode
        // and homeSubcellId.
        if(verifyLogin())
            return api.unlink(barcode, homeSubcellId, linkOrder);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getLinkStatus(se.tortevio.interfaces.public_5_0.LinkStatus_5_0)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public LinkStatus_5_0 getLinkStatus(@WebParam(name = "linkStatus") LinkStatus_5_0 linkStatus) throws RemoteException {
        // Takes a LinkStatus_5_0 and returns the one api produces; this method does not copy the
        // argument before passing it on.
        if(verifyLogin())
            return api.getLinkStatus(linkStatus);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#unlinkItem(java.lang.String, java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public LinkStatus_5_0 unlinkItem(@WebParam(name = "itemId") String itemId, @WebParam(name = "homeSubcellId") String homeSubcellId)
            throws RemoteException {
        // Forwards itemId and homeSubcellId in that order; the argument order differs from unlink,
        // which takes the barcode first.
        if(verifyLogin())
            return api.unlinkItem(itemId, homeSubcellId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllBasestations()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<BaseStationInfo_5_0> getAllBasestations() throws RemoteException {
        // Takes no arguments, so the header check alone decides whether api is asked.
        if(verifyLogin())
            return api.getAllBasestations();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getTransceivers(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<TransceiverInfo_5_0> getTransceivers(@WebParam(name = "name") String basestationName) throws RemoteException {
        // The SOAP element is named name while the Java parameter is basestationName; the value
        // goes to api unchanged.
        if(verifyLogin())
            return api.getTransceivers(basestationName);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllSubcells()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<SubcellInfo_5_0> getAllSubcells() throws RemoteException {
        // Returns api's subcell list as given, with no filtering or copying in this method.
        if(verifyLogin())
            return api.getAllSubcells();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getNoOfESLs(int)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public Integer getNoOfESLs(@WebParam(name = "subset") int subset) throws RemoteException {
        // Integer lets null mean a failed login while 0 stays a real count from api; subset is
        // forwarded as received.
        if(verifyLogin())
            return api.getNoOfESLs(subset);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getESLs(se.tortevio.interfaces.public_5_0.Limit_5_0, int)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<String> getESLs(@WebParam(name = "limit") Limit_5_0 limit, @WebParam(name = "subset") int subset) throws RemoteException {
        // limit and subset both go to api; a null limit is not replaced with a default here.
        if(verifyLogin())
            return api.getESLs(limit, subset);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getESL(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public ESL_5_0 getESL(@WebParam(name = "barcode") String barcode) throws RemoteException {
        // Single lookup by barcode with no caching here, so each call reaches api after its own
        // header check.
        if(verifyLogin())
            return api.getESL(barcode);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getTotalNumberOfItems()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public Integer getTotalNumberOfItems() throws RemoteException {
        // Integer, like getNoOfESLs, so null and a count of zero stay distinguishable to the
        // client.
        if(verifyLogin())
            return api.getTotalNumberOfItems();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getGlobalParameters()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<GlobalParameter_5_0> getGlobalParameters() throws RemoteException {
        // Read side of the global parameter calls below; it returns api's list directly.
        if(verifyLogin())
            return api.getGlobalParameters();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#setGlobalParameters(java.util.List)
     */
    @Override
    @WebMethod
    public String setGlobalParameters(@WebParam(name = "globalParameters") List<GlobalParameter_5_0> globalParameters) throws RemoteException {
        // A write: on a failed login the parameters are not passed on at all. There is no
        // @WebResult here, so the result element takes the JAX-WS default name.
        if(verifyLogin())
            return api.setGlobalParameters(globalParameters);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#setGlobalParameter(se.tortevio.interfaces.public_5_0.GlobalParameter_5_0)
     */
    @Override
    @WebMethod
    public String setGlobalParameter(@WebParam(name = "globalParameter") GlobalParameter_5_0 globalParameter) throws RemoteException {
        // Single-parameter form of the write above; the same all-or-nothing gate runs before api
        // sees the value.
        if(verifyLogin())
            return api.setGlobalParameter(globalParameter);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getLastUpdateStatusByFileName(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public UpdateStatus_5_0 getLastUpdateStatusByFileName(@WebParam(name = "dataFileName") String dataFileName) throws RemoteException {
        // dataFileName is forwarded unmodified, so how the name is matched is left entirely to
        // api.
        if(verifyLogin())
            return api.getLastUpdateStatusByFileName(dataFileName);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getUpdateStatus(int)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public UpdateStatus_5_0 getUpdateStatus(@WebParam(name = "fileId") int fileID) throws RemoteException {
        // The SOAP element is fileId and the Java parameter is fileID; the int goes to api
        // unchanged.
        if(verifyLogin())
            return api.getUpdateStatus(fileID);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getLastUpdateStatus()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public UpdateStatus_5_0 getLastUpdateStatus() throws RemoteException {
        // Parameterless counterpart of the two status lookups above.
        if(verifyLogin())
            return api.getLastUpdateStatus();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getBasicServerStatus()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public BasicServerStatus_5_0 getBasicServerStatus() throws RemoteException {
        // Also behind the login check, so a request without a valid token gets null instead of any
        // status.
        if(verifyLogin())
            return api.getBasicServerStatus();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getReportNames(boolean)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<String> getReportNames(@WebParam(name = "all") boolean all) throws RemoteException {
        // The all flag is passed straight through; its effect on the returned names is decided by
        // api.
        if(verifyLogin())
            return api.getReportNames(all);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#generateReportUsingDefaultLocale(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String generateReportUsingDefaultLocale(@WebParam(name = "name") String name) throws RemoteException {
        // name is forwarded, and the returned String is api's, unchanged.
        if(verifyLogin())
            return api.generateReportUsingDefaultLocale(name);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#deleteItem(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String deleteItem(@WebParam(name = "itemId") String itemId) throws RemoteException {
        // Destructive call: a failed login returns null before api.deleteItem runs, so nothing is
        // removed.
        if(verifyLogin())
            return api.deleteItem(itemId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getItem(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public Item_5_0 getItem(@WebParam(name = "itemId") String itemId) throws RemoteException {
        // Fetches one item by id; getItems below is the batch form behind the same gate.
        if(verifyLogin())
            return api.getItem(itemId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getItems(java.util.List)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<Item_5_0> getItems(@WebParam(name = "itemIds") List<String> itemIds) throws RemoteException {
        // The whole id list is handed to api in one call; it is not split per id here.
        if(verifyLogin())
            return api.getItems(itemIds);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllLinks(se.tortevio.interfaces.public_5_0.Limit_5_0)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<ItemESLLink_5_0> getAllLinks(@WebParam(name = "limit") Limit_5_0 limit) throws RemoteException {
        // limit is passed as received; this layer adds no paging of its own.
        if(verifyLogin())
            return api.getAllLinks(limit);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getItemLinks(java.util.List)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<ItemESLLinkList_5_0> getItemLinks(@WebParam(name = "itemIds") List<String> itemIds) throws RemoteException {
        // Takes item ids and returns api's per-item link lists from a single call for the whole
        // list.
        if(verifyLogin())
            return api.getItemLinks(itemIds);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getItemRange(se.tortevio.interfaces.public_5_0.Limit_5_0)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<Item_5_0> getItemRange(@WebParam(name = "limit") Limit_5_0 limit) throws RemoteException {
        // Takes the same Limit_5_0 input as getAllLinks, forwarded unchanged.
        if(verifyLogin())
            return api.getItemRange(limit);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#forceUpdateAll()
     */
    @Override
    @WebMethod
    public String forceUpdateAll() throws RemoteException {
        // Takes no arguments and changes state in api; the header check is the only guard in this
        // class.
        if(verifyLogin())
            return api.forceUpdateAll();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#forceUpdate(java.util.Collection)
     */
    @Override
    @WebMethod
    public String forceUpdate(@WebParam(name = "barcodes") Collection<String> barcodes) throws RemoteException {
        // barcodes is declared as a Collection, not a List, so this signature implies no order; it
        // goes to api as received.
        if(verifyLogin())
            return api.forceUpdate(barcodes);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#updateItems(java.util.List)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String updateItems(@WebParam(name = "items") List<Item_5_0> items) throws RemoteException {
        // The item list goes to api in one call; a failed login drops the whole batch, not part of
        // it.
        if(verifyLogin())
            return api.updateItems(items);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#updateEslProperties(java.util.List)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String updateEslProperties(@WebParam(name = "esls") List<ESL_5_0> esls) throws RemoteException {
        // Shares its ESL_5_0 list type and the element name esls with updateLinkProperties; only
        // the api method called differs.
        if(verifyLogin())
            return api.updateEslProperties(esls);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#updateLinkProperties(java.util.List)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String updateLinkProperties(@WebParam(name = "esls") List<ESL_5_0> esls) throws RemoteException {
        // Takes ESL_5_0 objects, not link objects, and forwards them to the link-property update
        // in api.
        if(verifyLogin())
            return api.updateLinkProperties(esls);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getEslModels()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<ESLModel_5_0> getEslModels() throws RemoteException {
        // Returns api's model list unchanged after the check.
        if(verifyLogin())
            return api.getEslModels();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllPosters()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<Poster_5_0> getAllPosters() throws RemoteException {
        // Returns the full poster list; getPoster below fetches a single poster by id.
        if(verifyLogin())
            return api.getAllPosters();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPoster(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public Poster_5_0 getPoster(@WebParam(name = "posterId") String posterId) throws RemoteException {
        // posterId is a String here and is forwarded as is.
        if(verifyLogin())
            return api.getPoster(posterId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPosterItems(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PosterItem_5_0> getPosterItems(@WebParam(name = "posterId") String posterId) throws RemoteException {
        // Read side of setPosterItems; both methods key on posterId.
        if(verifyLogin())
            return api.getPosterItems(posterId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#setPosterItems(java.lang.String, java.util.List)
     */
    @Override
    @WebMethod
    public String setPosterItems(@WebParam(name = "posterId") String posterId, @WebParam(name = "items") List<PosterItem_5_0> items)
            throws RemoteException {
        // A write: posterId and the item list go to api together, and nothing is sent when the
        // login check fails.
        if(verifyLogin())
            return api.setPosterItems(posterId, items);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPosterTemplateConfiguration(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public PosterTemplateConfiguration_5_0 getPosterTemplateConfiguration(@WebParam(name = "templateName") String templateName)
            throws RemoteException {
        // templateName is forwarded unchanged, and the configuration object comes back from api as
        // is.
        if(verifyLogin())
            return api.getPosterTemplateConfiguration(templateName);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPrcConfigurations()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PrcConfiguration_5_0> getPrcConfigurations() throws RemoteException {
        // Returns PrcConfiguration_5_0 objects, the same type that generatePrc accepts.
        if(verifyLogin())
            return api.getPrcConfigurations();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#generatePrc(se.tortevio.interfaces.public_5_0.PrcConfiguration_5_0)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String generatePrc(@WebParam(name = "configuration") PrcConfiguration_5_0 configuration) throws RemoteException {
        // Forwards one configuration; the String result is whatever api returns.
        if(verifyLogin())
            return api.generatePrc(configuration);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPrcStatus(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String getPrcStatus(@WebParam(name = "name") String name) throws RemoteException {
        // Looked up by name, as getPrcFile below is.
        if(verifyLogin())
            return api.getPrcStatus(name);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPrcFile(java.lang.String)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public byte[] getPrcFile(@WebParam(name = "name") String name) throws RemoteException {
        // For this byte[] result, null means a failed login; otherwise api's array is returned
        // without copying here.
        if(verifyLogin())
            return api.getPrcFile(name);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#savePrintBatch(se.tortevio.interfaces.public_5_0.PrintBatch_5_0)
     */
    @Override
    @WebMethod
    public Integer savePrintBatch(@WebParam(name = "batch") PrintBatch_5_0 batch) throws RemoteException {
        // The Integer result lets null signal a failed login; any other value is api's.
        if(verifyLogin())
            return api.savePrintBatch(batch);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#deletePrintBatch(int)
     */
    @Override
    @WebMethod
    public String deletePrintBatch(@WebParam(name = "batchId") int batchId) throws RemoteException {
        // batchId is an int here; the deletion in api is skipped entirely when the check fails.
        if(verifyLogin())
            return api.deletePrintBatch(batchId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#printByBatchId(int, java.lang.String, java.lang.String)
     */
    @Override
    @WebMethod
    public String printByBatchId(@WebParam(name = "batchId") int batchId, @WebParam(name = "printerName") String printerName,
            @WebParam(name = "hostname") String hostname) throws RemoteException {
        // Forwards batchId, printerName and hostname in that order; print below takes a batch
        // object instead of an id.
        if(verifyLogin())
            return api.printByBatchId(batchId, printerName, hostname);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#print(se.tortevio.interfaces.public_5_0.PrintBatch_5_0, java.lang.String, java.lang.String)
     */
    @Override
    @WebMethod
    public String print(@WebParam(name = "batch") PrintBatch_5_0 batch, @WebParam(name = "printerName") String printerName,
            @WebParam(name = "hostname") String hostname) throws RemoteException {
        // Takes the same printer arguments as printByBatchId but with the whole PrintBatch_5_0
        // instead of an id.
        if(verifyLogin())
            return api.print(batch, printerName, hostname);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPrintBatch(int)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public PrintBatch_5_0 getPrintBatch(@WebParam(name = "batchId") int batchId) throws RemoteException {
        // Fetches a batch by the int id also used by deletePrintBatch and printByBatchId.
        if(verifyLogin())
            return api.getPrintBatch(batchId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllPrintBatches()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PrintBatch_5_0> getAllPrintBatches() throws RemoteException {
        // Takes no arguments; api's list is returned directly.
        if(verifyLogin())
            return api.getAllPrintBatches();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllPrinters()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<String> getAllPrinters() throws RemoteException {
        // Returns printer names as Strings, the form that printerName takes in the print calls
        // above.
        if(verifyLogin())
            return api.getAllPrinters();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#createPfiBackup(boolean, boolean)
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public Boolean createPfiBackup(@WebParam(name = "includeItems") boolean includeItems,
            @WebParam(name = "includeLinks") boolean includeLinks) throws RemoteException {
        // Both flags go to api in the order includeItems, includeLinks; the Boolean result lets
        // null mark a failed login.
        if(verifyLogin())
            return api.createPfiBackup(includeItems, includeLinks);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPfiBackupStatus()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public String getPfiBackupStatus() throws RemoteException {
        // Returns api's status string after the check passes.
        if(verifyLogin())
            return api.getPfiBackupStatus();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#refreshAllLabels()
     */
    @Override
    @WebMethod
    public String refreshAllLabels() throws RemoteException {
        // Changes state and takes no arguments; refreshLabels and refreshLinkedLabels below narrow
        // the refresh by barcode or by item id.
        if(verifyLogin())
            return api.refreshAllLabels();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#refreshLabels(java.util.Collection)
     */
    @Override
    @WebMethod
    public String refreshLabels(@WebParam(name = "barcodes") Collection<String> barcodes) throws RemoteException {
        // Takes barcodes with the same element name and type as forceUpdate.
        if(verifyLogin())
            return api.refreshLabels(barcodes);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#refreshLinkedLabels(java.util.Collection)
     */
    @Override
    @WebMethod
    public String refreshLinkedLabels(@WebParam(name = "itemIds") Collection<String> itemIds) throws RemoteException {
        // Takes item ids rather than barcodes; they go to api unchanged.
        if(verifyLogin())
            return api.refreshLinkedLabels(itemIds);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPfiBackup()
     */
    @Override
    @WebMethod
    public byte[] getPfiBackup() throws RemoteException {
        // Has no @WebResult; the byte[] is api's, returned without copying, or null on a failed
        // login.
        if(verifyLogin())
            return api.getPfiBackup();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllEslPropertyIds()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PropertyId_5_0> getAllEslPropertyIds() throws RemoteException {
        // One of three property-id listings, this one for ESLs.
        if(verifyLogin())
            return api.getAllEslPropertyIds();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllLinkPropertyIds()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PropertyId_5_0> getAllLinkPropertyIds() throws RemoteException {
        // Property-id listing for links, gated like the ESL one above.
        if(verifyLogin())
            return api.getAllLinkPropertyIds();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getAllItemPropertyIds()
     */
    @Override
    @WebMethod
    @WebResult(name = "return")
    public List<PropertyId_5_0> getAllItemPropertyIds() throws RemoteException {
        // Property-id listing for items, the third of the set.
        if(verifyLogin())
            return api.getAllItemPropertyIds();
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPickLists(se.tortevio.interfaces.public_5_0.Page_5_0, int)
     */
    @Override
    public List<PickList_5_0> getPickLists(Page_5_0 page, int subset) throws RemoteException {
        // From here on the methods carry no @WebMethod or @WebParam annotations, so this class
        // gives their parameters no wire names; the login gate is the same.
        if(verifyLogin())
            return api.getPickLists(page, subset);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getPickList(java.lang.String)
     */
    @Override
    public PickList_5_0 getPickList(String pickListId) throws RemoteException {
        // pickListId is a String here, while removePickList takes a long.
        if(verifyLogin())
            return api.getPickList(pickListId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#createPickList(java.lang.String, java.util.Date, java.lang.String, java.util.List)
     */
    @Override
    public PickList_5_0 createPickList(String orderNumber, Date pickUpTime, String outputFileName, List<PickListItem_5_0> items)
            throws RemoteException {
        // All four arguments are forwarded in order; pickUpTime is a java.util.Date and may be
        // null, and is passed on as is.
        if(verifyLogin())
            return api.createPickList(orderNumber, pickUpTime, outputFileName, items);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#removePickList(long)
     */
    @Override
    public String removePickList(long pickListId) throws RemoteException {
        // Removal is skipped when the check fails; otherwise the long id goes to api unchanged.
        if(verifyLogin())
            return api.removePickList(pickListId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getTaskToLightLists(se.tortevio.interfaces.public_5_0.Page_5_0, int)
     */
    @Override
    public List<TaskToLightList_5_0> getTaskToLightLists(Page_5_0 page, int subset) throws RemoteException {
        // Has the same Page_5_0 and subset shape as getPickLists.
        if(verifyLogin())
            return api.getTaskToLightLists(page, subset);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getTaskToLightList(long)
     */
    @Override
    public TaskToLightList_5_0 getTaskToLightList(long taskToLightListId) throws RemoteException {
        // Looked up by a long id, the same type that removeTaskToLightList takes.
        if(verifyLogin())
            return api.getTaskToLightList(taskToLightListId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#createTaskToLightList(java.lang.String, java.lang.String, java.util.List, java.util.List)
     */
    @Override
    public TaskToLightList_5_0 createTaskToLightList(String listName, String outputFileName, List<String> itemIds,
            List<TaskToLightListTask_5_0> tasks) throws RemoteException {
        // itemIds and tasks are separate lists; both are forwarded unchanged along with listName
        // and outputFileName.
        if(verifyLogin())
            return api.createTaskToLightList(listName, outputFileName, itemIds, tasks);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#removeTaskToLightList(long)
     */
    @Override
    public String removeTaskToLightList(long taskToLightListId) throws RemoteException {
        // Removal is not attempted on a failed login.
        if(verifyLogin())
            return api.removeTaskToLightList(taskToLightListId);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#flashLedOn(java.lang.String, int, boolean, boolean)
     */
    @Override
    public String flashLedOn(String barcode, int time, boolean realTimeTransmission, boolean strongLed) throws RemoteException {
        // All four arguments go to api unchanged; time is an int and is forwarded without any
        // range check here.
        if(verifyLogin())
            return api.flashLedOn(barcode, time, realTimeTransmission, strongLed);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#flashLedOff(java.lang.String, boolean)
     */
    @Override
    public String flashLedOff(String barcode, boolean realTimeTransmission) throws RemoteException {
        // Takes only the barcode and the real-time flag, mirroring flashLedOn without its time and
        // strength arguments.
        if(verifyLogin())
            return api.flashLedOff(barcode, realTimeTransmission);
        else
            return null;
    }

    /* (non-Javadoc)
     * @see se.tortevio.interfaces.ws.r5_0.PricerPublicAPIWs_5_0#getLastError()
     */
    @Override
    public String getLastError() throws RemoteException {
        // Unlike the delegating methods above, this one calls api without verifyLogin, so it
        // answers requests that carry no valid token.
        return api.getLastError();
    }

}
