/*
 * Declares the HTTP endpoints of the ESL configuration server as a Retrofit interface, from which
 * a Retrofit instance can generate a client. Every method returns a Call, which the caller runs
 * with execute() or enqueue(). Paths are relative to the Retrofit base URL, and bodies and results
 * pass through the converter the instance was built with. The endpoints cover the ESL
 * configuration, items, labels, sticker printing, versions, files, parameters, device capabilities
 * and an authorization check.
 */
package se.tortevio.api;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.basesupport.pojo.file.FileType;
import se.tortevio.basesupport.pojo.file.FileWrapper;
import se.tortevio.basesupport.pojo.general.GlobalParameter;
import se.tortevio.basesupport.pojo.general.SystemVersion;
import se.tortevio.basesupport.pojo.general.VersionEntry;
import se.tortevio.basesupport.pojo.globalenum.ESLSubset;
import se.tortevio.basesupport.pojo.iteminfo.Item;
import se.tortevio.basesupport.pojo.labelinfo.ESLBarcode;
import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.pojo.prc.ItemProperty;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.eslconfig.configpojo.ESLProduct;
import se.tortevio.eslconfig.factories.ESLConfig;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.print.PrintBatch;

public interface EslConfigAPI {

    @GET("eslConfig")
    public Call<ESLConfig> getEslConfig() throws IOException;

    /**
     * PATCH and PUT each send a single ESLProduct to eslConfig, while POST sends a whole ESLConfig
     * there, so the server tells these three writes apart only by HTTP method.
     */
    @PATCH("eslConfig")
    public Call<Void> updateEslConfig(@Body ESLProduct prc);
    
    @PUT("eslConfig")
    public Call<Void> removeEslProduct(@Body ESLProduct prc);

    @POST("eslConfig")
    public Call<Void> storeEslConfig(@Body ESLConfig config);

    @GET("configVersion")
    public Call<Long> getConfigVersion();

    /**
     * Paging goes in the query string, e.g. getItems(100, 50) requests items?first=100&count=50.
     */
    @GET("items")
    public Call<List<Item>> getItems(@retrofit2.http.Query("first") int first, @retrofit2.http.Query("count") int count);

    /**
     * Retrofit URL-encodes the item id, so an id with spaces or slashes still forms one path
     * segment.
     */
    @GET("items/{itemId}")
    public Call<Item> getItem(@retrofit2.http.Path("itemId") String item);

    @GET("itemProperties")
    public Call<List<ItemProperty>> getItemProperties();

    /**
     * Enum and object query values (subset here, and modelId, type and barcode below) become text
     * through Retrofit's string converter, which by default calls toString().
     */
    @GET("esls")
    public Call<List<ValidESLBarcode>> getESLs(@retrofit2.http.Query("subset") ESLSubset subset);

    @POST("forceUpdate")
    public Call<Void> forceUpdate(@Body Collection<ESLBarcode> Collection);

    @GET("isModelInUse")
    public Call<Boolean> isEslModelInUse(@retrofit2.http.Query("modelId") ConfigId modelId);

    /**
     * The batch travels in the body and the flag in the query string, as print=true or
     * print=false.
     */
    @POST("printStickers")
    public Call<Void> printStickers(@Body PrintBatch pb, @retrofit2.http.Query("print") boolean print);

    @GET("serverVersion")
    public Call<SystemVersion> getServerVersion();

    @GET("serverJarVersions")
    public Call<List<VersionEntry>> getServerJarVersions();

    @POST("files")
    public Call<Void> uploadFile(@Body FileContentWrapper fileContentWrapper);

    @GET("files")
    public Call<List<FileWrapper>> getFiles(@retrofit2.http.Query("type") FileType type);
    
    @POST("getFileContent")
    public Call<FileContentWrapper> getFileContent(@Body FileWrapper fq);

    @POST("validateFile")
    public Call<Boolean> validateFile(@Body FileWrapper fq);
    
    @HTTP(method = "DELETE", path = "files", hasBody = true)
    public Call<Void> deleteFile(@Body FileWrapper fq);
            
    @GET("globalParameters")
    public Call<List<GlobalParameter>> getGlobalParameters();

    @GET("systemParameters")
    public Call<Map<SystemParameters, Object>> getSystemParameters();

    /**
     * typeId becomes a numeric path segment, e.g. getDeviceCapabilities(7) requests
     * deviceCapabilities/7.
     */
    @GET("deviceCapabilities/{typeId}")
    public Call<DeviceCapabilities> getDeviceCapabilities(@retrofit2.http.Path("typeId") int typeId);

    @GET("deviceCapabilitiesValidation")
    public Call<Boolean> isDeviceTypeSupported(@retrofit2.http.Query("barcode") ESLBarcode barcode);

    @GET("deviceCapabilities")
    public Call<Collection<DeviceCapabilities>> getAllDeviceCapabilities();

    @GET("deviceCapabilitiesForClientConfiguration")
    public Call<Collection<DeviceCapabilities>> getAllDeviceCapabilitiesForClientConfiguration();
    
    /**
     * Both user and token are sent as query parameters in the request URL.
     */
    @GET("isAuthorized")
    public Call<Boolean> isAuthorized(@retrofit2.http.Query("user") String user, @retrofit2.http.Query("token")  String token);
}
